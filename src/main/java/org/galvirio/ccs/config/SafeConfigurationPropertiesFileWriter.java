/*
 * Command-line tool that loads a subsystem from a description file, registers a configuration
 * handler for each component its tree walk visits, and writes the final parameters, sorted, into
 * one "safe" properties file per category. The constructor parses the arguments before main reads
 * the description and overwrite fields. Unless overwrite is set, the run stops if any category
 * already has a safe file. A writer is opened for a category the first time one of its parameters
 * is written, and every writer is flushed and closed at the end.
 */
package org.galvirio.ccs.config;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.ConfigurationParameterInfo;
import org.galvirio.ccs.framework.TreeWalkerUtils;

/**
 * Utility writing the final configuration parameters of a subsystem to 'safe' properties files.
 */
public class SafeConfigurationPropertiesFileWriter {
    
    private String description;
    private boolean overwrite;
    
    /**
     * Created in main from the subsystem name, so it is null until main reaches that point.
     */
    static ConfigurationWriterProvider configurationWriterProvider;

    public SafeConfigurationPropertiesFileWriter(String[] args) {
        parseArgsCLI(args);
    }
    
    public static void main(String[] args) throws Exception {
        SafeConfigurationPropertiesFileWriter exec = new SafeConfigurationPropertiesFileWriter(args);
        Subsystem subsystem = BootUtils.getSubsystemFromFile(exec.description);
        // Walk the component tree and register a configuration handler for each component.
        ConfigurationHandlerSet chs = new ConfigurationHandlerSet();
        TreeWalkerUtils.proceduralNodeWalk(subsystem.getComponentLookup(), null, 
                n -> chs.addConfigurationHandlerForObject(n.getKey(), n.getPath(), n.getComponent()), null);
        List<ConfigurationParameterInfo> parameters = chs.initialize(exec.description).getAllParameterInfo();
        Map<String,PrintWriter> writerMap = new HashMap<>();
        // The comparator decides the output order, and parameters it ranks as equal are kept only
        // once.
        Set<ConfigurationParameterInfo> orderedParms = new TreeSet<>(LocalConfigurationDAO.configurationParameterComparator);
        orderedParms.addAll(parameters);
        configurationWriterProvider = new ConfigurationWriterProvider(subsystem.getName());
        // check for existing files before overwriting
        if (!exec.overwrite) {
            // All categories are checked before any writer is opened, so refusing leaves no
            // partial output. The check covers categories that end up with no final parameters
            // too.
            for (String category : chs.getCategorySet()) {
                // A non-null result is taken to mean that a safe file already exists for the
                // category.
                if (configurationWriterProvider.getConfigurationProperties("safe", category) != null) {
                    throw new RuntimeException("Properties file already exists for category " + category);
                }
            }
        }
        for (ConfigurationParameterInfo parmInfo : orderedParms) {
            // Only final parameters are written, so a category with none of them gets no file.
            if (parmInfo.isFinal()) {
                String category = parmInfo.getCategoryName();
                PrintWriter writer = writerMap.get(category);
                if (writer == null) {
                    writer = configurationWriterProvider.getConfigurationWriter("safe", category);
                    writerMap.put(category, writer);
                }
                writer.println(LocalConfigurationDAO.toPropertyString(parmInfo));
            }
        }
        // Closing flushes the buffered lines into the files, and writers are closed only after
        // every parameter is printed.
        for (PrintWriter pw : writerMap.values()) {
            pw.flush();
            pw.close();
        }        
    }

    /**
     * On help, a missing description or a parse error, usageCLI ends the JVM, so the fields are
     * set only after a successful parse.
     */
    private void parseArgsCLI(String[] args) {
        // Add options to the commandLineOptions...
        Options commandLineOptions = new Options();
        commandLineOptions.addOption("h", "help", false, "Print the help message");
        commandLineOptions.addOption("v", "verbose", false, "Turns on verbose statements");
        commandLineOptions.addOption("d", "description", true, "Name of Subsystem description file.");
        commandLineOptions.addOption("o", "overwrite", false, "Overwrite existing safe configurations");
        commandLineOptions.getOption("description").setArgName("DESCRIPTION_FILE");

        CommandLineParser parser = new BasicParser();
        try {
            // With stopAtNonOption false, an unrecognised option throws, and the catch then prints
            // the usage.
            CommandLine line = parser.parse(commandLineOptions, args, false);
            if (line.hasOption("help")) {
                usageCLI(commandLineOptions);
            } else {
                description = line.getOptionValue("description");
                if (description == null) {
                    usageCLI(commandLineOptions);
                }
                overwrite = line.hasOption("overwrite");
            }
        } catch (Exception e) {
            usageCLI(commandLineOptions);
        }
    }

    /**
     * Prints the help at width 100 with a generated usage line, then exits with status 0 even when
     * the arguments were invalid.
     */
    static void usageCLI(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(100, "WriteSafeConfiguration", "",
                options, "", true);
        System.exit(0);
    }
}
