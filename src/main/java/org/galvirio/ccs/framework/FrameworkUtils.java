package org.galvirio.ccs.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Static helpers of the module framework.
 */
public class FrameworkUtils {

    /**
     * Opens a configuration file: the file of that name, else the class-path resource of that name.
     * @param name a file path or a class-path resource name
     * @return the opened stream
     * @throws FileNotFoundException when neither exists
     */
    public static InputStream getConfigFileInputStream(String name) throws FileNotFoundException {
        if (new File(name).isFile()) {
            return new FileInputStream(name);
        }
        InputStream in = FrameworkUtils.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
        if (in == null) {
            throw new FileNotFoundException("no file or class-path resource " + name);
        }
        return in;
    }
}
