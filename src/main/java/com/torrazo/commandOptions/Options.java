package com.torrazo.commandOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of options that a command accepts.
 *
 * @see Option
 */
public class Options {
    private List<Option> options = new ArrayList<Option>();

    /**
     * Adds an option built by OptionBuilder.
     *
     * @param option option to add
     */
    public void addOption(Option option) {
        options.add(option);
    }

    /**
     * Adds an option with a long name only.
     *
     * @param longName name given after "--"
     * @param hasArg true if the option takes a value
     * @param description text of the usage line
     */
    public void addOption(String longName, boolean hasArg, String description) {
        addOption(longName, null, hasArg, description);
    }

    /**
     * Adds an option with a long and a short name.
     *
     * @param longName name given after "--"
     * @param shortName letter given after "-"
     * @param hasArg true if the option takes a value
     * @param description text of the usage line
     */
    public void addOption(String longName, String shortName, boolean hasArg, String description) {
        options.add(new Option(longName, shortName, hasArg, false, '=', null, description));
    }

    /**
     * @return the options in the order they were added
     */
    public List<Option> getOptions() {
        return options;
    }
}
