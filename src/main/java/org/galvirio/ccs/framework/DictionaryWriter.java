/*
 * Boots a subsystem from a description file named on the command line and writes three of its
 * dictionaries to disk as serialized Java objects: the command dictionary, the data provider
 * dictionary and the configuration info. The constructor parses the arguments into fields that
 * main then reads. Asking for help, omitting the description or giving a bad command line prints
 * usage and exits before any subsystem is built.
 */
package org.galvirio.ccs.framework;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.services.AgentCommandDictionaryService;
import org.galvirio.ccs.services.DataProviderDictionaryService;

public class DictionaryWriter {
    
    // command line arg values
    private String description;
    private String alias;
    private boolean verbose;
    
    /**
     * A constructed instance always has a non-null description, because every path that would
     * leave it null goes through usageCLI, which exits the JVM.
     */
    public DictionaryWriter (String [] args) {
        parseArgsCLI(args);
    }
    
    public static void main(String[] args) throws Exception {
        
        DictionaryWriter exec = new DictionaryWriter (args);

        Subsystem subsystem = BootUtils.getSubsystemFromFile(exec.description, null, exec.alias);
        AgentCommandDictionaryService commandDictionary = subsystem.getAgentService(AgentCommandDictionaryService.class);
        DataProviderDictionaryService dataProviderDictionary = subsystem.getAgentService(DataProviderDictionaryService.class);
        ConfigurationService configurationService = subsystem.getAgentService(ConfigurationService.class);
        
        // Each output name appends a suffix to the description argument, so -d foo writes
        // foo_commandDictionary.ser, foo_dataDictionary.ser and foo_configurationDictionary.ser.
        writeObjectToFile (commandDictionary.getAgentCommandDictionary(), exec.description + "_commandDictionary.ser");
        writeObjectToFile (dataProviderDictionary.getDataProviderDictionary(), exec.description + "_dataDictionary.ser");
        writeObjectToFile (configurationService.getConfigurationInfo(), exec.description + "_configurationDictionary.ser");

        System.exit(0);
    }
    
    public static void writeObjectToFile (Object serObj, String fileName) {
        try {
            FileOutputStream fileOut = new FileOutputStream(fileName);
            // Closing objectOut at the end of this block also closes fileOut beneath it.
            try (ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
                objectOut.writeObject(serObj);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // The exception is rethrown unchecked, so a failed write stops main before any later
            // file is written.
            throw new RuntimeException(ex);
        }
    }
    
    private void parseArgsCLI(String[] args) {
        Options commandLineOptions = new Options();
        commandLineOptions.addOption("h", "help", false, "Print the help message");
        commandLineOptions.addOption("v", "verbose", false, "Turns on verbose statements");
        commandLineOptions.addOption("d", "description", true, "Name of Subsystem description file.");
        commandLineOptions.addOption("a", "alias", true, "Subsystem Alias.");
        commandLineOptions.getOption("description").setArgName("DESCRIPTION_FILE");
        commandLineOptions.getOption("alias").setArgName("ALIAS");

        CommandLine commandLine;
        CommandLineParser clp = new BasicParser();
        try {
            // With stopAtNonOption false, an unrecognized option throws; the catch below then
            // prints usage.
            commandLine = clp.parse(commandLineOptions, args, false);
            if (commandLine.hasOption("help")) {
                usageCLI(commandLineOptions);
            } else {
                description = commandLine.getOptionValue("description");
                if (description == null) {
                    usageCLI(commandLineOptions);
                }
                // Alias is optional and stays null when absent; it is passed to BootUtils
                // unchanged.
                alias = commandLine.getOptionValue("alias");
            }
        } catch (Exception ex) {
            usageCLI(commandLineOptions);
        }
    }
    
    static void usageCLI(Options commandLineOptions) {

        HelpFormatter formatter = new HelpFormatter();
        // Wraps text at 100 columns, uses empty header and footer, and builds the usage line from
        // the options.
        formatter.printHelp(100,
                "WriteDictionary",
                "",
                commandLineOptions,
                "",
                true);
        System.exit(0);
    }    
}
