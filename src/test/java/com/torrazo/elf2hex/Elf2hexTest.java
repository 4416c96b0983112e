/*
 * Each test builds the tool from a command line and checks its return value, the hex files it
 * writes or what it prints on standard error. Fixture ELF files are copied from the classpath into
 * a fresh temporary directory before every test, and a plain text file is written beside them. The
 * in, out and lines helpers resolve names in that directory, so tests never touch the working
 * directory.
 */
package com.torrazo.elf2hex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs elf2hex on the ELF fixtures as main does and reads the files it writes. */
class Elf2hexTest {
    @TempDir
    Path dir;

    @BeforeEach
    void copyFixtures() throws IOException {
        for (String name : new String[] {"prog-le.elf", "prog-be.elf", "bss.elf"}) {
            try (InputStream in = getClass().getResourceAsStream("/" + name)) {
                Files.copy(in, dir.resolve(name));
            }
        }
        // Plain text, so the ELF magic check fails on it.
        Files.writeString(dir.resolve("text.elf"), "not an ELF file\n");
    }

    private int run(String... args) {
        return new Elf2hex(args).getRetValue();
    }

    private String in(String name) {
        return "--input=" + dir.resolve(name);
    }

    private String out(String name) {
        return "--output=" + dir.resolve(name);
    }

    private List<String> lines(String name) throws IOException {
        return Files.readAllLines(dir.resolve(name));
    }

    /** Runs elf2hex and returns what it printed on standard error. */
    private String stderr(String... args) {
        PrintStream old = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes every message reach the buffer before it is read; the finally block
        // restores the real stream even when run throws.
        System.setErr(new PrintStream(buf, true));
        try {
            run(args);
        } finally {
            System.setErr(old);
        }
        return buf.toString();
    }

    @Test
    void inputWithoutExtensionReadsElfAndWritesHex() throws IOException {
        // The directory name has a dot but the file name has none, so getEntryFile only looks at
        // the last part, "prog", and adds the extension.
        Files.createDirectory(dir.resolve("sub.d"));
        Files.copy(dir.resolve("prog-le.elf"), dir.resolve("sub.d/prog.elf"));
        assertEquals(0, run("--input=" + dir.resolve("sub.d/prog"), "--width=32", "--base=0x0", "--end=0x7"));
        // Addresses count 32-bit words, so the second word is at 0001; checksum 04+03+02+01+04 =
        // 0x0E, and its two's complement is F2.
        assertEquals(List.of(":0400000004030201F2", ":0400010008070605E1", ":00000001FF"),
                lines("sub.d/prog.hex"));
    }

    @Test
    void bigEndianElfSectionsWithoutFill() throws IOException {
        // Short options take attached values, and the two bare words are taken as base and end;
        // with no zero fill only the section bytes at 0x0 and 0x100 are written.
        assertEquals(0, run(in("prog-be.elf"), out("o.hex"), "-w8", "-r4", "--no-zero-fill", "0x0", "0x103"));
        assertEquals(List.of(":0400000001020304F2",
                ":0400040005060708DE", ":040100001122334451", ":00000001FF"), lines("o.hex"));
    }

    @Test
    void bigEndianMemoryLowerCaseAndClippedWindow() throws IOException {
        assertEquals(0, run(in("prog-le.elf"), out("a.hex"), "-w", "32", "-b", "0", "-e", "7",
                "--big-endian-mem", "--lower"));
        assertEquals(":0400000001020304f2", lines("a.hex").get(0));
        // With base 0x4 the word at 0x4 becomes word 0000, so its checksum is 04+08+07+06+05 =
        // 0x1E, giving E2.
        assertEquals(0, run(in("prog-le.elf"), out("b.hex"), "--width=32", "--base=0x4", "--end=0x7"));
        assertEquals(List.of(":0400000008070605E2", ":00000001FF"), lines("b.hex"));
    }

    @Test
    void laneFilesHoldOneByteOfEachWord() throws IOException {
        assertEquals(0, run(in("prog-le.elf"), out("out.hex"), "--width=32", "--create-lanes", "0x0", "0x7"));
        // Lane 0 holds the least significant byte of each word and lane 3 the most significant;
        // each one-byte record has checksum 0x100 - (01 + byte).
        assertEquals(List.of(":0100000001FE", ":0100010005F9", ":00000001FF"), lines("out_lane0.hex"));
        assertEquals(List.of(":0100000004FB", ":0100010008F6", ":00000001FF"), lines("out_lane3.hex"));
        // -l0 matches a short name with "0" attached as its value, and no lane file may appear.
        assertEquals(0, run(in("prog-le.elf"), out("no.hex"), "--width=32", "-l0", "0x0", "0x7"));
        assertFalse(Files.exists(dir.resolve("no_lane0.hex")));
    }

    @Test
    void extendedAddressBeforeSecondBlock() throws IOException {
        assertEquals(0, run(in("prog-le.elf"), out("big.hex"), "-w8", "-r128", "-b0", "-e0x10007"));
        List<String> hex = lines("big.hex");
        assertEquals(":020000021000EC", hex.get(512));
        assertEquals(":080000000000000000000000F8", hex.get(513));
        assertEquals(515, hex.size());
    }

    @Test
    void errorsGiveTheirExitCodes() {
        String[] good = {"--width=32", "--base=0x0", "--end=0x7"};
        // Exit code 1 is for command line errors: an unknown option, or --width as the last word
        // with no value after it.
        assertEquals(1, run("--bogus"));
        assertEquals(1, run(in("prog-le.elf"), "--width"));
        // Code 2 is for a missing setting, an unsupported width, a record length that is not a
        // multiple of the word width or is over 255, an empty output name, or a base that
        // Long.decode rejects.
        assertEquals(2, run(good));
        assertEquals(2, run(in("prog-le.elf"), "--base=0x0", "--end=0x7"));
        assertEquals(2, run(in("prog-le.elf"), "--width=32", "--end=0x7"));
        assertEquals(2, run(in("prog-le.elf"), "--width=32", "--base=0x0"));
        assertEquals(2, run(in("prog-le.elf"), "--width=24", "--base=0x0", "--end=0x7"));
        assertEquals(2, run(in("prog-le.elf"), "--width=32", "--record=6", "--base=0x0", "--end=0x7"));
        assertEquals(2, run(in("prog-le.elf"), "--width=8", "--record=256", "--base=0x0", "--end=0x7"));
        assertEquals(2, run(in("prog-le.elf"), "--output=", "--width=32", "--base=0x0", "--end=0x7"));
        assertEquals(2, run(in("prog-le.elf"), "--width=32", "--base=zz", "--end=0x7"));
        // Code 3 is for input that yields no data: only NOBITS sections, not an ELF file, or a
        // missing file. Code 7 is for an output directory that does not exist.
        assertEquals(3, run(in("bss.elf"), "--width=32", "--base=0x0", "--end=0x7"));
        assertEquals(3, run(in("text.elf"), "--width=32", "--base=0x0", "--end=0x7"));
        assertEquals(3, run(in("missing.elf"), "--width=32", "--base=0x0", "--end=0x7"));
        assertEquals(7, run(in("prog-le.elf"), out("nodir/x.hex"), "--width=32", "--base=0x0", "--end=0x7"));
    }

    @Test
    void messageLevels() {
        String verbose = stderr(in("prog-le.elf"), "--verbose", "--width=32", "--base=0x0", "--end=0x7");
        assertTrue(verbose.contains("INFO") && verbose.contains("--verbose"), verbose);
        assertFalse(verbose.contains("FINE"), verbose);
        assertTrue(stderr(in("prog-le.elf"), "--debug", "--width=32", "--base=0x0", "--end=0x7").contains("FINE"));
        // Quiet mutes info even with --verbose, and a clean run prints no severe message.
        assertEquals("", stderr(in("prog-le.elf"), "--quiet", "--verbose", "--width=32", "--base=0x0", "--end=0x7"));
        String bad = stderr(in("bss.elf"), "-s", "--width=32", "--base=0x0", "--end=0x7");
        assertTrue(bad.contains("SEVERE") && !bad.contains("INFO"), bad);
    }
}
