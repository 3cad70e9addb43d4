package org.galvirio.ccs.startup;

import org.apache.commons.cli.ParseException;

/**
 * Interface for an application that has command line options
 */
public interface HasCommandLineOptions {

    /**
     * Process the command line options given.
     * 
     * @param args
     * @throws ParseException
     */
    void processCommandLineOptions(String[] args) throws ParseException;

    /**
     * Print help for the command line arguments.
     */
    void printHelp();
    
}
