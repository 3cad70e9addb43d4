package org.galvirio.ccs.bootstrap;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Helpers for the bootstrap of agents from the command line.
 */
public class BootstrapResourceUtils {

    /**
     * Splits the command line arguments in two: [0] the options known to the given Options, each
     * with its value (one, or for an option with several values all the tokens that follow it up
     * to the next one starting with "-"), and [1] all the other arguments, in order.
     */
    @SuppressWarnings("unchecked")
    public static List<String>[] separateArgumentsForOptions(String[] args, Options options) {
        List<String>[] result = new List[] {new ArrayList<String>(), new ArrayList<String>()};
        for (int i = 0; i < args.length; i++) {
            Option option = args[i].startsWith("-") ? options.getOption(args[i]) : null;
            if (option == null) {
                result[1].add(args[i]);
                continue;
            }
            result[0].add(args[i]);
            if (option.hasArgs()) {
                while (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                    result[0].add(args[++i]);
                }
            } else if (option.hasArg() && i + 1 < args.length) {
                result[0].add(args[++i]);
            }
        }
        return result;
    }
}
