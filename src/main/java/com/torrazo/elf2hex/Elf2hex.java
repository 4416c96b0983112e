/*
 * Converts an ELF program image into a hex file that covers the inclusive address range [base,
 * end], and can also write one extra file per byte lane. The constructor does all the work in
 * order. generateApp builds the option table and the CmdApp. processArgs reads and checks the
 * options into fields. The ELF file is then read into an ELFMemory, and a QhexMemory for the range
 * is configured, optionally zero filled, loaded by generateHex and written. Failures are recorded
 * in retValue instead of being thrown, and main reads that value and exits the JVM only when it is
 * nonzero.
 */
package com.torrazo.elf2hex;

import com.torrazo.commandApplication.CmdApp;
import com.torrazo.commandOptions.OptionBuilder;
import com.torrazo.commandOptions.Options;
import com.torrazo.memory.ELFMemory;
import com.torrazo.memory.QhexMemory;
import com.torrazo.memory.RWMemory;
import com.torrazo.memory.RWMemoryException;

import java.io.File;
import java.util.Iterator;

/**
 * Elf2hex Application class for converting an ELF File to a HEX file,
 * optionally together with one file per byte lane.
 *
 * Expected parameters:
 * <p>
 *     The following required and optional arguments are accepted by
 *     elf2hex.
 *     <ul>
 *         <li><code>--input <i>elf_file_name</i></code></li>
 *         <li><code>--output <i>hex_file_name</i></code>
 *             Defaults to the input name with a <code>.hex</code> extension.
 *         </li>
 *         <li><code>--width <i>data_cell_width</i></code></li>
 *         [ 8 | 16 | 32 | 64 | 128 ]
 *         <li><code>--base <i>base_address</i></code></li>
 *         <li><code>--end <i>end_address</i></code></li>
 *         <li><code>--record <i>record_length</i></code>
 *             Length in bytes, a multiple of the data width and at most 128.
 *         </li>
 *         <li><code>--lower </code>If this flag is set then the hex is written in lower case.</li>
 *         <li><code>--create-lanes </code>If this flag is set then lane (byte) files are created.</li>
 *         <li><code>--little-endian-mem </code>
 *             Force little-endian memory layout (the default).
 *         </li>
 *         <li><code>--big-endian-mem </code>
 *             Force big-endian memory layout.
 *         </li>
 *         <li><code>--silent||--quiet </code>
 *             Quiet mode.
 *         </li>
 *         <li><code>--verbose </code>
 *             If this flag is set then verbose output is enabled.
 *         </li>
 *         <li><code>--debug </code>
 *             Debug mode.
 *         </li>
 *         <li><code>--no-zero-fill </code>
 *             If this flag is set then empty sections are not zero filled.
 *         </li>
 *
 *     </ul>
 * </p>
 *
 * <p>
 *
 * Usage:
 * <code><pre>
 * elf2hex --input=<i>elf_name</i>
 *         --output=<i>hex_file_name</i>
 *         --width=<i>data_cell_width</i>
 *         --base=<i>base_address</i>
 *         --end=<i>end_address</i>
 *         --record=<i>record_length</i>
 *         [--lower]
 *         [--create-lanes]
 *         [--little-endian-mem]
 *         [--big-endian-mem]
 *         [--silent | --quiet]
 *         [--verbose]
 *         [--debug]
 *         [--no-zero-fill]
 * </pre></code>
 * </p>
 *
 * <p>
 * The short version of the options are as follows:
 * <code><pre>
 * elf2hex [-i<i>elf_name</i>]
 *         [-o<i>hex_file_name</i>]
 *         [-w<i>data_cell_width</i>]
 *         [-b<i>base_address</i>]
 *         [-e<i>end_address</i>]
 *         [-r<i>record_length</i>]
 *         [-l <i>value</i>]
 *         [--little-endian-mem]
 *         [--big-endian-mem]
 *         [-s | --silent | --quiet]
 *         [--verbose]
 *         [--debug]
 * </pre></code>
 * </p>
 *
 */
public class Elf2hex {
    /**
     * Exit codes stored in retValue and passed to System.exit by main; the constructor sets
     * CMD_ERROR, OPTION_ERROR, INPUT_ERROR, DATA_ERROR and OUTPUT_ERROR on its failure paths.
     */
    public static final int SUCCESS		        = 0; // Exit without errors
    public static final int CMD_ERROR           = 1; // Command Line Parsing
    public static final int OPTION_ERROR        = 2; // Improper option specified
    public static final int INPUT_ERROR         = 3; // Unable to read or process input data
    public static final int DATA_ERROR          = 4; // Data Error converting data
    public static final int BOOT_COPIER_ERROR   = 5; // Error creating Boot Copier
    public static final int EXT_APP_ERROR       = 6; // Error invoking an external application
    public static final int OUTPUT_ERROR        = 7; // Error creating the output file

    /**
     * opts holds the option definitions built by generateApp; app is the parsed command line that
     * every later step queries, and is null when CmdApp.getInstance returned null.
     */
    private Options opts;
    private CmdApp app;

    /**
     * Stays null when --input is absent, which processArgs reports as an error; outputHex defaults
     * to the input name cut at its first dot plus ".hex".
     */
    private String inputElf = null;
    private String outputHex = null;


    /**
     * Inclusive address window of the hex memory, with -1 meaning not given; processArgs may raise
     * hexEnd so the window holds a whole number of data words.
     */
    private long hexBase;
    private long hexEnd;

    /**
     * hexWidth is in bits and must be 8, 16, 32, 64 or 128, so hexWidth / 8 is the bytes per word;
     * recordLength is in bytes, with -1 meaning unset so QhexMemory keeps its own record size.
     */
    private int hexWidth;
    private int recordLength;
    private boolean createLanesMode;

    private boolean lowerCaseMode;

    /**
     * quietMode takes priority over verboseMode, so the argument echo is printed only when verbose
     * is set and quiet is not.
     */
    private boolean quietMode;
    private boolean verboseMode;
    private boolean debugMode;

    /**
     * Starts at SUCCESS; each failure path overwrites it with one of the codes above.
     */
    private int retValue = SUCCESS;

    /**
     * Main function for the elf2hex utility.
     *
     * <p>
     *     See class description for details.
     * </p>
     *
     * @param args Command Line Arguments
     * @see Elf2hex for more information
     */
    public static void main(String[] args) {
        // All parsing and conversion happen inside the constructor, so the status is ready as soon
        // as the object exists.
        int cmdStatus = (new Elf2hex(args)).getRetValue();

        // On success main just returns, so System.exit is called only with a nonzero code.
        if (SUCCESS == cmdStatus)
            return;

        System.exit(cmdStatus);
    }

    /**
     * Constructor for the elf2hex utility class.
     *
     * <p>
     *     Parses the command line and runs the elf2hex utility command
     *     listed in the class documentation.
     * </p>
     *
     * @param args Command Line Arguments
     * @see Elf2hex for more information
     */
    public Elf2hex(String[] args) {

        // Must come first because processArgs and every later step read options through app.
        if (!generateApp(args)) {
            retValue = CMD_ERROR;
            return;
        }

        // processArgs returns false without setting retValue when a number fails to parse, so
        // OPTION_ERROR is filled in here for that case before the usage text is printed.
        if (!processArgs()) {
            if (SUCCESS == retValue)
                retValue = OPTION_ERROR;
            app.usage();
            return;
        }

        if (verboseMode && !quietMode) {
            StringBuffer buf = new StringBuffer("args =");

            for (int i = 0; i < args.length; i++) {
                buf.append(" ");
                buf.append(args[i]);
            }

            app.info(buf.toString());
        }

        app.fine("Starting");

        app.fine("Creating an elf memory");
        // The ELF memory spans the whole 32-bit space, 0 to 0xFFFFFFFF, so every section address
        // fits; cutting down to [base, end] happens later against the hex memory.
        ELFMemory elf
                = new ELFMemory(0, 0xFFFFFFFFL, "All Memory");

        try {

            app.fine("Reading / parsing the elf file: " + inputElf);
            // An empty result from read means the file gave no data to convert, and it is reported
            // as INPUT_ERROR.
            if (elf.read(inputElf).isEmpty()) {

                retValue = INPUT_ERROR;
                app.severe("Error retrieving data from " + inputElf + " (from elf.read().isEmpty() )");
                return;
            }

            app.fine("Creating a hex memory");

            boolean bigEndianMem;

            // If both endianness flags are given, little-endian wins, and big-endian is used only
            // when --big-endian-mem appears alone.
            if (app.hasEntry("little-endian-mem") && app.hasEntry("big-endian-mem")) {
                app.warning("Specified both --little-endian-mem and --big-endian-mem, using --little-endian-mem");
                bigEndianMem = false;
            } else if (app.hasEntry("big-endian-mem")) {
                bigEndianMem = true;
            } else {    // Default little-endian
                bigEndianMem = false;
            }


            // Sized to the checked and possibly rounded window, so the number of words is at most
            // 0xFFFFF.
            QhexMemory hex = new QhexMemory(hexBase, hexEnd, "my hex", bigEndianMem);
            hex.setWidth(hexWidth);
            if (lowerCaseMode)
                hex.setLowerCase();

            // Applied only when --record was given; processArgs has already checked that the
            // length is a multiple of the word size and no more than 128.
            if (-1 != recordLength)
                hex.setBytesPerRecord(recordLength);

            // Zero filling first makes addresses that no ELF section covers appear as zeros in the
            // output; with --no-zero-fill those addresses stay unwritten. If fill fails, the
            // method returns before any ELF data is copied.
            if (!app.hasEntry("no-zero-fill")) {
                app.fine("Filling the hex memory");
                if (!hex.fill(new byte[] {0})) {
                    retValue = DATA_ERROR;
                    app.severe("Error filling hex memory, exiting");
                    return;
                }
            }

            app.fine("Moving the data from the elf memory to the hex memory");
            // The DATA_ERROR code is used only when no earlier step has already recorded a more
            // specific code.
            if (!generateHex(elf, hex)) {
                if (SUCCESS == retValue) {
                    retValue = DATA_ERROR;
                }
                app.severe("Error generating Hex file, exiting");
                return;
            }

            app.fine("Writing the hex memory: " + outputHex);
            // A failed main write records OUTPUT_ERROR but does not return, so lane files are
            // still attempted.
            if (!hex.write(outputHex)) {
                app.severe("Error writing Hex file: " + outputHex + ", exiting");
                retValue = OUTPUT_ERROR;
            }

            if (createLanesMode) {

                // One lane per byte of the data word; width 32 gives 4 lanes, and an output of
                // "out.hex" gives "out_lane0.hex" through "out_lane3.hex", with the suffix put in
                // before the last dot.
                int numberOfLanes = hexWidth / 8;

                app.fine("Creating byte lanes");
                for (int lane = 0; lane < numberOfLanes; lane++) {
                    StringBuffer laneFileName = new StringBuffer(outputHex);
                    laneFileName.insert(laneFileName.lastIndexOf("."), "_lane" + lane);
                    // Selects the byte lane for the following write of the same hex memory, so
                    // each file gets the memory contents for its lane.
                    hex.setLane(lane);
                    app.fine("Writing hex lane file: " + laneFileName);
                    if (!hex.write(laneFileName.toString())) {
                        app.severe("Error writing lane file: " + laneFileName + ", exiting");
                        retValue = OUTPUT_ERROR;
                        // Stops at the first lane file that cannot be written; the lane files
                        // before it stay on disk.
                        break;
                    }
                }
            }

        } catch(RWMemoryException memEx ) {
            // Any RWMemoryException raised while reading, filling, loading or writing ends up here
            // and is reported as INPUT_ERROR, whichever step raised it.
            app.severe("Data error: " + memEx.getMessage());
            app.severe("Error retrieving data from " + inputElf);
            retValue = INPUT_ERROR;
        }

        app.fine("Done");
    }

    /**
     * Returns an integer describing the exit status of the command.
     *
     * @return status of the command line excecution of this command.
     * @see Elf2hex for details on the meaning of this value
     */
    public int getRetValue() {
        return retValue;
    }

    /**
     * Copies data from one memory space into another.
     *
     * <p>
     *     Iterates through the sections of the elf file and checks if any
     *     data intersects the hex memory.
     *     If so the elf data is added to the hex memory.
     * </p>
     *
     * @param elf elf memory object
     * @param hex hex memory object
     * @return <code>true</code> success;
     *             <code>false</code> error
     * @see Elf2hex for details on the base, end command line options
     */
    private boolean generateHex(RWMemory elf, RWMemory hex) {
        // Walks the ELF sections and copies each one that overlaps the hex window. A section
        // wholly outside the window is skipped. For example, with window 0x1000..0x1FFF, a section
        // at 0x0800 of 0x1000 bytes overlaps 0x1000..0x17FF, so the whole section is passed to
        // hex.add.
        Iterator elfMemIt = elf.iterator();

        // Iterate through the sections in the elf file
        while (elfMemIt.hasNext()) {

            // Get the current element
            Object sectionElem = elfMemIt.next();

            // Get the address of the current element
            long elfSectionAddr = elf.getAddr(sectionElem);

            // Get the data of the current element
            byte[] elfSectionData = elf.get(sectionElem);

            // Check for an overlap before adding the data
            if (hex.intersection(elfSectionAddr, elfSectionData.length) > 0) {
                hex.add(elfSectionAddr, elfSectionData);
            }

        }

        // No path here reports failure, so the constructor's DATA_ERROR branch depends only on
        // this return value.
        return true;
    }


    /**
     * Reads every option into the fields and then checks them together, so several error messages
     * can be printed in one run. It returns true only when all checks pass; parse errors from
     * --base, --end, --width, --record, --create-lanes and a bare hex address return false at once
     * without setting retValue.
     */
    private boolean processArgs() {
        boolean args_ok = true;
        String base = null;

        // A null default means an absent --input is caught by the check further down rather than
        // being replaced with a guessed name.
        inputElf = app.getEntryFile("input", ".elf", null);

        if (null != inputElf) {
            // The stem ends at the first dot of the file name, so "dir.d/prog.elf" gives
            // "dir.d/prog" and the default output becomes "dir.d/prog.hex".
            int dotLoc = inputElf.indexOf('.', inputElf.lastIndexOf(File.separatorChar) + 1);
            if (dotLoc >= 0) {
                base = inputElf.substring(0, dotLoc);
            } else {
                base = inputElf;
            }
        }

        // When --input is missing, base is null and the default becomes the text "null.hex", but
        // the run is still rejected by the missing-input check.
        outputHex = app.getEntryFile("output", ".hex", (base + ".hex"));

        try {
            // -1 is both the default and the "not given" marker, so an explicit value of -1 is
            // treated as absent.
            hexBase = app.getEntryValueInteger("base", -1);
            hexEnd  = app.getEntryValueInteger("end", -1);
        } catch (NumberFormatException nfe) {
            app.severe(nfe.toString());
            return false;
        }


        // If neither base nor end is set look at the remaining args
        if ((-1 == hexBase) && (-1 == hexEnd)) {
            String[] restOfArgs = app.getRemainingArgs();

            for (int i = 0; i < restOfArgs.length; i++) {

                // If it looks like a hex number parse it
                if (restOfArgs[i].startsWith("0x")) {
                    long newNum;
                    try {
                        newNum = Long.decode(restOfArgs[i]);
                    } catch (NumberFormatException nfe) {
                        app.severe(nfe.toString());
                        return false;
                    }

                    // hexBase is still -1 on the first match, so the first hex argument always
                    // goes to the base and the second ends the scan.
                    if (-1 != hexBase) {
                        hexEnd = newNum;
                        break;
                    }

                    hexBase = newNum;
                }
            }
        }

        try {
            hexWidth    = (int) app.getEntryValueInteger("width", -1);
        } catch (NumberFormatException nfe) {
            app.severe(nfe.toString());
            return false;
        }
        try {
            recordLength  = (int) app.getEntryValueInteger("record", -1);
        } catch (NumberFormatException nfe) {
            app.severe(nfe.toString());
            return false;
        }
        lowerCaseMode = app.hasEntry("lower");

        // The option takes an optional value that defaults to 1 when omitted, so a bare
        // --create-lanes turns lanes on and --create-lanes=0 leaves them off.
        try {
            if (
                    app.hasEntry("create-lanes") &&
                            (0 != app.getEntryValueInteger("create-lanes", 1))) {
                createLanesMode = true;
            }
        } catch (NumberFormatException nfe) {
            app.severe(nfe.toString());
            return false;
        }

        quietMode   = (app.hasEntry("silent") | app.hasEntry("quiet") );
        verboseMode = app.hasEntry("verbose");
        debugMode   = app.hasEntry("debug");

        if (null == inputElf) {
            app.severe("No input file name specified");
            args_ok = false;
        }

        if (null == outputHex) {
            app.severe("No file name supplied with the output option");
            args_ok = false;
        }

        // The checks form an else-if chain so the record-length checks run only after the width is
        // known to be valid. With width -1, hexWidth / 8 is 0 and the modulo would throw
        // ArithmeticException. For width 32 (4 bytes), a record of 16 passes and 18 is rejected.
        if (-1 == hexWidth) {
            app.severe("No width specified");
            args_ok = false;
        } else if (
                (8   != hexWidth) &&
                (16  != hexWidth) &&
                (32  != hexWidth) &&
                (64  != hexWidth) &&
                (128 != hexWidth)) {
            app.severe("Width: " + hexWidth + " isn't a valid width.");
            args_ok = false;
        } else if (
                (-1 != recordLength) &&
                        (0 != (recordLength % (hexWidth / 8)))
                ) {
            app.severe("Record length: " + recordLength + " must be a multiple of the data width.");
            args_ok = false;
        } else if (
                (-1 != recordLength) &&
                        (128 < recordLength)
                ) {
            app.severe("Record length: " + recordLength + " must be less than, or equal to, 128.");
            args_ok = false;
        }

        if (-1 == hexBase) {
            app.severe("No base address specified");
            args_ok = false;
        }

        if (-1 == hexEnd) {
            app.severe("No end address specified");
            args_ok = false;
        }

        // Run only when every earlier check passed, because these steps divide by hexWidth / 8 and
        // need both addresses.
        if (args_ok) {

            if (hexEnd < hexBase) {
                app.severe("Base Address mush be less than the End Address");
                args_ok = false;
            } else {

                // Rounds the end up so the window holds whole words; for base 0x0, end 0x6 and
                // width 32, the length 7 leaves 3, so end becomes 0x7 and the window is two 4-byte
                // words.
                long remainingBytes = (hexEnd - hexBase + 1) % (hexWidth / 8);
                // Round up to the nearest multiple of the word width.
                if (0 != remainingBytes)
                    hexEnd = hexEnd + ((hexWidth / 8) - remainingBytes);

                // Check to see if hex files can support this many lines
                if ((0xFFFFF < ((hexEnd - hexBase + 1) / (hexWidth / 8)))) {
                    app.severe(
                            "0x"
                                    + Long.toHexString(hexEnd - hexBase + 1)
                                    + " is too large for a hex file."
                    );
                    args_ok = false;
                }
            }
        }

        // Every validation failure above ends here, so they all report OPTION_ERROR.
        if (!args_ok) {
            retValue = OPTION_ERROR;
        }
        return args_ok;
    }




    /**
     * Builds the command object used by <code>CmdApp</code>
     * to verify the command line arguments.
     *
     * @return <code>true</code> command object linked to the class instance <code>opts</code>
     *         <code>false</code> an error occurred building the <code>CmdApp</code> object.
     */
    private boolean generateApp(String[] args) {

        // Each OptionBuilder call is static and takes no builder object, so its settings build up
        // in the builder until create(name) uses them up. Each block must therefore end with
        // create and be added before the next option's calls begin.
        opts = new Options();
        // The source elf
        OptionBuilder.withShortOpt("i");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator('=');
        OptionBuilder.withArgName("file");
        OptionBuilder.withDescription("input ELF file to process");
        opts.addOption(OptionBuilder.create("input"));

        // The destination hex file
        OptionBuilder.withShortOpt("o");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator('=');
        OptionBuilder.withArgName("file");
        OptionBuilder.withDescription("output Hex file");
        opts.addOption(OptionBuilder.create("output"));

        // --base
        OptionBuilder.withShortOpt("b");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator('=');
        OptionBuilder.withArgName("addr");
        OptionBuilder.withDescription("Hex data base address");
        opts.addOption(OptionBuilder.create("base"));

        // --end
        OptionBuilder.withShortOpt("e");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator('=');
        OptionBuilder.withArgName("addr");
        OptionBuilder.withDescription("Hex data end address");
        opts.addOption(OptionBuilder.create("end"));

        // --width
        OptionBuilder.withShortOpt("w");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator('=');
        OptionBuilder.withArgName("value");
        OptionBuilder.withDescription("[ 8 | 16 | 32 | 64 | 128]");
        opts.addOption(OptionBuilder.create("width"));

        // --record
        OptionBuilder.withShortOpt("r");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator('=');
        OptionBuilder.withArgName("length");
        OptionBuilder.withDescription("Output record length, in bytes.");
        opts.addOption(OptionBuilder.create("record"));

        // --lower
        opts.addOption("lower", false,"If you prefer your hex in lower case");

        // --create-lanes
        OptionBuilder.withShortOpt("l");
        OptionBuilder.hasOptionalArg();
        OptionBuilder.withValueSeparator('=');
        OptionBuilder.withArgName("value");
        OptionBuilder.withDescription("1 if lane files should be created");
        opts.addOption(OptionBuilder.create("create-lanes"));

        // --big-endian-mem
        opts.addOption("big-endian-mem", false, "Force big-endian memory layout");
        // --little-endian-mem
        opts.addOption("little-endian-mem", false, "Force little-endian memory layout");

        // -s
        // --silent
        opts.addOption("silent", "s", false, "silent mode - same as quiet");
        // --quiet
        opts.addOption("quiet", false, "quiet mode - same as silent");
        // --verbose
        opts.addOption("verbose", false, "verbose mode");

        // --debug
        opts.addOption("debug", false, "debug mode");

        // --no-zero-fill
        opts.addOption("no-zero-fill", false, "No zero fill of empty sections");


        // getInstance parses args against opts and returns null on failure, which generateApp
        // reports as false.
        app = CmdApp.getInstance(
                "elf2hex",
                args,
                opts,
                "The elf2hex utility takes a software file in ELF format and translates it to a HEX file that can be used as the initialization data for a memory component.\n",
                "\nThe elf2flash uiltity converts the software and data within an ELF file in the address range [base, end] into a HEX file.  The width option is used to insure that the resulting HEX file is formatted properly for its corresponding memory component.\nThis utility can also create lane files which are used to initialize multi-laned memory components."
        );

        // A false result makes the constructor return before any option is read.
        return null != app;
    }
}
