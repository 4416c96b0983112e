/*
 * Collects the settings of one option through static calls until create uses them up, so the
 * calls for one option must end with create before the next option's calls begin.
 */
package com.torrazo.commandOptions;

/**
 * Builds an Option one setting at a time.
 *
 * @see Option
 */
public class OptionBuilder {
    private static String  shortName      = null;
    private static boolean hasArg         = false;
    private static boolean hasOptionalArg = false;
    private static char    valueSeparator = '=';
    private static String  argName        = null;
    private static String  description    = null;

    /**
     * @param name letter given after "-"
     */
    public static void withShortOpt(String name) {
        shortName = name;
    }

    /**
     * The option takes a value.
     */
    public static void hasArg() {
        hasArg = true;
    }

    /**
     * The option takes a value that may be left out.
     */
    public static void hasOptionalArg() {
        hasArg = true;
        hasOptionalArg = true;
    }

    /**
     * @param separator character between the long name and its value
     */
    public static void withValueSeparator(char separator) {
        valueSeparator = separator;
    }

    /**
     * @param name name of the value in the usage
     */
    public static void withArgName(String name) {
        argName = name;
    }

    /**
     * @param text text of the usage line
     */
    public static void withDescription(String text) {
        description = text;
    }

    /**
     * Creates the option from the settings collected so far and clears them.
     *
     * @param longName name given after "--"
     * @return the option
     */
    public static Option create(String longName) {
        Option option = new Option(longName, shortName, hasArg, hasOptionalArg,
                valueSeparator, argName, description);

        shortName      = null;
        hasArg         = false;
        hasOptionalArg = false;
        valueSeparator = '=';
        argName        = null;
        description    = null;

        return option;
    }
}
