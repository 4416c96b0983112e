/*
 * Parses a command line against an Options table and answers what was given. Options are taken
 * as --name=value, --name value, -x value or -xvalue; an optional value only when attached. Words
 * that are no option are kept as the remaining arguments. Messages go to standard error with the
 * program name and level: fine only with --debug, info and warning not with --silent, -s or
 * --quiet, severe always.
 */
package com.torrazo.commandApplication;

import com.torrazo.commandOptions.Option;
import com.torrazo.commandOptions.Options;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A parsed command line of a command line application.
 *
 * @see Options
 */
public class CmdApp {
    private String  name;
    private Options opts;
    private String  header;
    private String  footer;

    /**
     * Values given, by long name; an option given without a value maps to null.
     */
    private HashMap<String, String> entries = new HashMap<String, String>();
    private List<String> remainingArgs = new ArrayList<String>();

    private CmdApp(String name, Options opts, String header, String footer) {
        this.name   = name;
        this.opts   = opts;
        this.header = header;
        this.footer = footer;
    }

    /**
     * Parses the arguments against the options.
     *
     * @param name program name used in the messages and the usage
     * @param args command line arguments
     * @param opts options accepted
     * @param header text printed before the options in the usage
     * @param footer text printed after the options in the usage
     * @return the parsed command line; <code>null</code> if an option is unknown or lacks its
     *         value, after the error and the usage are printed
     */
    public static CmdApp getInstance(String name, String[] args, Options opts,
                                     String header, String footer) {
        CmdApp app = new CmdApp(name, opts, header, footer);

        for (int i = 0; i < args.length; i++) {
            Option option = null;
            String value = null;

            for (Option candidate : opts.getOptions()) {
                String longFlag = "--" + candidate.getLongName();

                if (args[i].equals(longFlag)) {
                    option = candidate;
                } else if (args[i].startsWith(longFlag + candidate.getValueSeparator())) {
                    option = candidate;
                    value = args[i].substring(longFlag.length() + 1);
                } else if ((null != candidate.getShortName())
                        && args[i].startsWith("-" + candidate.getShortName())) {
                    option = candidate;
                    if (args[i].length() > 2)
                        value = args[i].substring(2);
                }
                if (null != option)
                    break;
            }

            if (null == option) {
                if (args[i].startsWith("-")) {
                    app.severe("Unrecognized option: " + args[i]);
                    app.usage();
                    return null;
                }
                app.remainingArgs.add(args[i]);
                continue;
            }

            if (option.needsArg() && (null == value)) {
                if (i + 1 == args.length) {
                    app.severe("Missing value for option: " + args[i]);
                    app.usage();
                    return null;
                }
                value = args[++i];
            }
            app.entries.put(option.getLongName(), value);
        }

        return app;
    }

    /**
     * Prints the program name, the header, one line per option and the footer.
     */
    public void usage() {
        StringBuffer text = new StringBuffer("usage: " + name + " [options]\n");

        text.append(header);
        for (Option option : opts.getOptions()) {
            text.append(option.toString());
            text.append('\n');
        }
        text.append(footer);
        System.err.println(text);
    }

    /**
     * @param option long name of the option
     * @return true if the option was given
     */
    public boolean hasEntry(String option) {
        return entries.containsKey(option);
    }

    /**
     * Reads the value of an option as a decimal or 0x hex number.
     *
     * @param option long name of the option
     * @param defaultValue value when the option is absent or has no value
     * @return the value
     * @throws NumberFormatException when the value is no number
     */
    public long getEntryValueInteger(String option, long defaultValue) {
        String value = entries.get(option);

        if (null == value)
            return defaultValue;

        return Long.decode(value);
    }

    /**
     * Reads a file name, adding ext when the name has no extension.
     *
     * @param option long name of the option
     * @param ext extension with its dot, such as ".hex"
     * @param defaultFile value when the option is absent
     * @return the file name; <code>null</code> when the option was given with an empty value
     */
    public String getEntryFile(String option, String ext, String defaultFile) {
        if (!hasEntry(option))
            return defaultFile;

        String value = entries.get(option);
        if ((null == value) || value.isEmpty())
            return null;

        if (new File(value).getName().indexOf('.') < 0)
            return value + ext;

        return value;
    }

    /**
     * @return the arguments that are no option, in order
     */
    public String[] getRemainingArgs() {
        return remainingArgs.toArray(new String[0]);
    }

    /**
     * Prints an error; always shown.
     *
     * @param message text to print
     */
    public void severe(String message) {
        System.err.println(name + ": SEVERE: " + message);
    }

    /**
     * Prints a warning unless quiet.
     *
     * @param message text to print
     */
    public void warning(String message) {
        if (!isQuiet())
            System.err.println(name + ": WARNING: " + message);
    }

    /**
     * Prints information unless quiet.
     *
     * @param message text to print
     */
    public void info(String message) {
        if (!isQuiet())
            System.err.println(name + ": INFO: " + message);
    }

    /**
     * Prints a debug message, only with --debug.
     *
     * @param message text to print
     */
    public void fine(String message) {
        if (hasEntry("debug"))
            System.err.println(name + ": FINE: " + message);
    }

    private boolean isQuiet() {
        return hasEntry("silent") || hasEntry("quiet");
    }
}
