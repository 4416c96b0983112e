package com.torrazo.commandOptions;

/**
 * One command line option: a long name, an optional short name, and whether it takes a value.
 *
 * @see OptionBuilder
 * @see Options
 */
public class Option {
    private String  longName;
    private String  shortName;
    private boolean hasArg;
    private boolean hasOptionalArg;
    private char    valueSeparator;
    private String  argName;
    private String  description;

    /**
     * Constructor for Option.
     *
     * @param longName name given after "--"
     * @param shortName letter given after "-", or null
     * @param hasArg true if the option takes a value
     * @param hasOptionalArg true if the value may be left out
     * @param valueSeparator character between the long name and its value
     * @param argName name of the value in the usage, or null
     * @param description text of the usage line
     */
    public Option(String longName, String shortName, boolean hasArg, boolean hasOptionalArg,
                  char valueSeparator, String argName, String description) {
        this.longName       = longName;
        this.shortName      = shortName;
        this.hasArg         = hasArg;
        this.hasOptionalArg = hasOptionalArg;
        this.valueSeparator = valueSeparator;
        this.argName        = argName;
        this.description    = description;
    }

    /**
     * @return name given after "--"
     */
    public String getLongName() {
        return longName;
    }

    /**
     * @return letter given after "-", or null
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * @return true if a value must follow the option
     */
    public boolean needsArg() {
        return hasArg && !hasOptionalArg;
    }

    /**
     * @return character between the long name and its value
     */
    public char getValueSeparator() {
        return valueSeparator;
    }

    /**
     * Gives the usage line: long name, short name, argument name and description.
     */
    @Override
    public String toString() {
        StringBuffer line = new StringBuffer("  --" + longName);

        if (hasArg) {
            String arg = valueSeparator + "<" + (null == argName ? "value" : argName) + ">";
            line.append(hasOptionalArg ? "[" + arg + "]" : arg);
        }
        while (line.length() < 30)
            line.append(' ');
        line.append(null == shortName ? "    " : "-" + shortName + "  ");
        line.append(description);

        return line.toString();
    }
}
