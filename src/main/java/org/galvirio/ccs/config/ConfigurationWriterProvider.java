package org.galvirio.ccs.config;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Reads and writes the configuration properties files of a subsystem, named
 * {@code <subsystem>_<category>_<tag>.properties} in the folder given by the system property
 * {@code org.galvirio.ccs.config.dir} (default the current folder).
 */
public class ConfigurationWriterProvider {

    private final String subsystemName;

    public ConfigurationWriterProvider(String subsystemName) {
        this.subsystemName = subsystemName;
    }

    /**
     * The file of this name in the configuration folder.
     */
    public static File getConfigurationFile(String fileName) {
        return new File(System.getProperty("org.galvirio.ccs.config.dir", "."), fileName);
    }

    private File getFile(String tag, String category) {
        return getConfigurationFile(subsystemName + "_" + category + "_" + tag + ".properties");
    }

    /**
     * Returns the loaded properties of the file for this tag and category, or null when there is
     * no such file.
     */
    public Properties getConfigurationProperties(String tag, String category) throws IOException {
        File file = getFile(tag, category);
        if (!file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        return props;
    }

    /**
     * Opens the file for this tag and category for writing, replacing any previous content.
     */
    public PrintWriter getConfigurationWriter(String tag, String category) throws IOException {
        return new PrintWriter(getFile(tag, category), StandardCharsets.UTF_8);
    }
}
