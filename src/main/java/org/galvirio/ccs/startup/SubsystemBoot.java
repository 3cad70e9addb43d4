/*
 * Starts one or more subsystems from the command line. parseArgsCLI splits the arguments into boot
 * options on the left and leftover subsystem arguments on the right, and parses the boot options
 * with commons-cli into the static fields. main then reads those fields. It checks that the
 * per-description arrays line up by index. For each description it builds a component lookup
 * through BootUtils, passes the leftover arguments to the top component when that component
 * accepts command-line options, and starts the agent. Because main reads the shared static state,
 * parseArgsCLI must run before anything else in main.
 */
package org.galvirio.ccs.startup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;
import org.galvirio.ccs.description.groovy.CCSBuilder;

public class SubsystemBoot {

    /**
     * One entry per subsystem to start. The configuration, initial configuration and alias arrays
     * are matched to it by index, and main refuses to run when this is null.
     */
    static String[] descriptionNames;
    static String[] configurationFileNames;
    static String[] initialConfigurationFileNames;
    /**
     * Each alias pairs with the description at the same index. main turns an empty alias into
     * null.
     */
    static String[] subsystemAliases = null;
    static boolean printHelp = false;
    static boolean saveInitialConfiguration = false;
    /**
     * Kept as a field so that main can print the same option set through usageCLI after parsing.
     */
    static Options commandLineOptions;

    public static void main(String args[]) throws Exception {

        // Parse command line options
        String[] argsToBeProcessed = parseArgsCLI(args);
        // Printing the usage does not end the run. main still builds each description and asks its
        // top component for its own help instead of starting it.
        if (printHelp) {
            usageCLI(commandLineOptions);
        }

        // Some checks about the number and correspondance of the command line
        // arguments
        if (descriptionNames != null) {
            int numberOfAgents = descriptionNames.length;
            if (numberOfAgents == 0) {
                throw new IllegalArgumentException(
                        "Something went wrong. There must be at least one description: " + numberOfAgents);
            }
            // Each of these arrays may be absent, but when given it needs one entry per
            // description. For example, "-d a b -c x" fails with 1 configuration against 2
            // descriptions.
            if (configurationFileNames != null && configurationFileNames.length != numberOfAgents) {
                throw new IllegalArgumentException(
                        "Wrong number of arguments passed to option configuration: " + configurationFileNames.length
                        + ". It must be either empty or the same as the number of descriptions: " + numberOfAgents);
            }
            if (initialConfigurationFileNames != null
                    && initialConfigurationFileNames.length != numberOfAgents) {
                throw new IllegalArgumentException(
                        "Wrong number of arguments passed to option initialConfiguration: " + initialConfigurationFileNames.length
                        + ". It must be either empty or the same as the number of descriptions: " + numberOfAgents);
            }
            if (subsystemAliases != null && subsystemAliases.length != numberOfAgents) {
                throw new IllegalArgumentException(
                        "Wrong number of arguments passed to option alias: " + subsystemAliases.length
                        + ". It must be either empty or the same as the number of descriptions: " + numberOfAgents);
            }

            for (int i = 0; i < numberOfAgents; i++) {
                new CCSBuilder();
                String descriptionName = descriptionNames[i];
                String configurationFileName = (configurationFileNames != null) ? configurationFileNames[i] : null;
                String initialConfigurationFileName = (initialConfigurationFileNames != null) ? initialConfigurationFileNames[i] : null;
                try {
                    // Passing an empty string as an alias lets a caller skip one subsystem's alias
                    // while still giving aliases to the others by position.
                    String agentAlias = (subsystemAliases != null) ? (subsystemAliases[i].isEmpty() ? null : subsystemAliases[i]) : null;
                    String startupConfig = configurationFileName;
                    // An initial configuration replaces the plain configuration and is marked with
                    // a prefix. For example, init.properties becomes
                    // "(_initialConfiguration_)init.properties", and a bare -ic becomes the prefix
                    // alone. parseArgsCLI rejects both options together, so at most one of them is
                    // set here.
                    if (initialConfigurationFileName != null) {
                        startupConfig = "(_initialConfiguration_)" + initialConfigurationFileName;
                    }
                    Map<String, String> buildArgs = new HashMap<>();
                    if (startupConfig != null) {
                        buildArgs.put("startupConfig", startupConfig);
                    }
                    if (descriptionName != null) {
                        buildArgs.put("descriptionName", descriptionName);
                    }
                    // Always passed, as the string "true" or "false", so the builder sees the flag
                    // even when it is off.
                    buildArgs.put("saveInitialConfiguration", saveInitialConfiguration ? "true" : "false");
                    ComponentLookup lookup = BootUtils.buildComponentLookupFromDescription(buildArgs, agentAlias);
                    ComponentNode topNode = lookup.getTopComponentNode();
                    Object topObj =topNode.getComponent();
                    // In help mode the subsystem is built only to print its help. No agent is
                    // looked up or started.
                    if (printHelp) {
                        if (topObj instanceof HasCommandLineOptions) {
                            ((HasCommandLineOptions) topObj).printHelp();
                        }
                    } else {
                        if (topObj instanceof HasCommandLineOptions) {
                            // If the subsystem rejects its own arguments, its help is printed
                            // first. The error is then wrapped, and the outer catch wraps it again
                            // with the description name.
                            try {
                                ((HasCommandLineOptions) topObj).processCommandLineOptions(argsToBeProcessed);
                            } catch (ParseException e) {
                                ((HasCommandLineOptions) topObj).printHelp();
                                throw new RuntimeException("Failed to start " + descriptionName, e);
                            }
                        }
                        // The agent is fetched with the same alias that was used to build the
                        // lookup.
                        Agent agent = BootUtils.getSubsystemFromLookup(lookup, agentAlias);
                        agent.startAgent();
                    }
                } catch (Exception e) {
                    // Any failure ends the loop, so the descriptions after the failing one are
                    // never started.
                    throw new RuntimeException("Failed to start subsystem with description: " + descriptionName, e);
                }
            }
        } else {
            throw new IllegalArgumentException("no description has been specified");
        }
    }

    //=========================================================================
    // Methods for parsing the command line arguments
    /**
     * Parse the command line arguments. Return the String array containing the
     * arguments that are left over for the subsystems. The options and their
     * behaviour are described in the code below
     *
     * @param args command line arguments
     * @return String array of the arguments left over for the subsystems
     */
    static String[] parseArgsCLI(String args[]) {
        // Create our Options object with default/standard arguments
        commandLineOptions = new Options();
        commandLineOptions.addOption("h", "help", false, "Print the help message");
        commandLineOptions.addOption("v", "verbose", false, "Turns on verbose statements");
        commandLineOptions.addOption("d", "description", true, "Name of Subsystem description file.");
        commandLineOptions.getOption("description").setArgName("DESCRIPTION_FILE");
        commandLineOptions.addOption("c", "configuration", true, "Name of Configuration properties file.");
        commandLineOptions.getOption("configuration").setArgName("CONFIGURATION_FILE");
        commandLineOptions.addOption("ic", "initialConfiguration", true, "Name of the initial Configuration properties file.");
        commandLineOptions.getOption("initialConfiguration").setArgName("INITIAL_CONFIGURATION_FILE");
        // Lets -ic appear without a file name. The null-values check after parsing handles that
        // case.
        commandLineOptions.getOption("initialConfiguration").setOptionalArg(true);
        commandLineOptions.addOption("sc", "saveInitialConfiguration", false, "Save the initial Configuration properties file.");
        commandLineOptions.addOption("a", "alias", true, "Name of subsystem on the buses.");
        commandLineOptions.getOption("alias").setArgName("SUBSYSTEM_NAME");
        // Unlimited values let one flag carry several entries, such as "-d a b", which gives two
        // descriptions.
        commandLineOptions.getOption("description").setArgs(Option.UNLIMITED_VALUES);
        commandLineOptions.getOption("configuration").setArgs(Option.UNLIMITED_VALUES);
        commandLineOptions.getOption("initialConfiguration").setArgs(Option.UNLIMITED_VALUES);
        commandLineOptions.getOption("alias").setArgs(Option.UNLIMITED_VALUES);

        // Create the command line parser
        CommandLineParser parser = new BasicParser();

        // Split the arguments between the one that are to be parsed by SubsystemBoot and the
        // ones that are for the subsystems. The former are on the left, the latters on the right.
        List<String>[] splitArgs = BootstrapResourceUtils.separateArgumentsForOptions(args, commandLineOptions);
        try {
            String newArgs[] = splitArgs[0].toArray(new String[splitArgs[0].size()]);
            // The final true makes the parser stop at the first token that is not an option
            // instead of throwing.
            CommandLine line = parser.parse(commandLineOptions, newArgs, true);

            printHelp = line.hasOption("help");
            descriptionNames = line.getOptionValues("description");
            configurationFileNames = line.getOptionValues("configuration");
            subsystemAliases = line.getOptionValues("alias");
            initialConfigurationFileNames = line.getOptionValues("initialConfiguration");
            saveInitialConfiguration = line.hasOption("saveInitialConfiguration");
            // The option was given but has no value. A single empty entry keeps the array
            // non-null, so it counts as one initial configuration and passes the length check in
            // main.
            if (line.hasOption("initialConfiguration") && initialConfigurationFileNames == null) {
                initialConfigurationFileNames = new String[]{""};
            }
            // On this conflict the message is printed, then the usage, and the process exits with
            // status 1.
            if (configurationFileNames != null && initialConfigurationFileNames != null) {
                ParseException pe = new ParseException("The options --configuration and --initialConfiguration cannot be specified together.");
                System.out.println(pe.getMessage());
                throw pe;
            }
        } catch (ParseException e) { // The options could not be parsed or conflict. Drop to the usage
            usageCLI(commandLineOptions);
            // A bad command line exits with status 1, so callers can tell it from a help request.
            System.exit(1);
        }
        // The leftover arguments are returned whatever the boot options were, including in help
        // mode.
        return splitArgs[1].toArray(new String[splitArgs[1].size()]);
    }

    static void usageCLI(Options options) {
        // automatically generate the help statement
        HelpFormatter formatter = new HelpFormatter();
        // Wraps the text at 100 columns. The final true adds an automatically generated usage line
        // that lists every option.
        formatter.printHelp(100, "SubsystemBoot", "", options, "", true);

    }

}
