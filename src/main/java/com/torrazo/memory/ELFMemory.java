/*
 * Loads the allocated sections of an ELF32 file, of either byte order, into a memory window.
 * Only sections that hold bytes in the file are read: SHF_ALLOC set, not SHT_NOBITS, size over 0.
 */
package com.torrazo.memory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Memory filled from the sections of an ELF32 file.
 *
 * @see RWMemory
 */
public class ELFMemory extends RWMemory {
    // ELF32 header and section header fields used here
    private static final int ELFCLASS32  = 1;
    private static final int ELFDATA2MSB = 2;
    private static final int SHT_NOBITS  = 8;
    private static final int SHF_ALLOC   = 2;

    /**
     * Constructor for ELFMemory.
     *
     * @param start first address of the window
     * @param end last address of the window
     * @param name name of the memory
     */
    public ELFMemory(long start, long end, String name) {
        super(start, end, name);
    }

    /**
     * Reads an ELF32 file and adds each allocated section that holds file bytes at its address.
     *
     * @param fileName ELF file to read
     * @return names of the sections read, empty when there are none
     * @throws RWMemoryException when the file cannot be read or is no ELF32 file
     */
    public List<String> read(String fileName) throws RWMemoryException {
        byte[] image;
        List<String> read = new ArrayList<String>();

        try {
            image = Files.readAllBytes(Paths.get(fileName));
        } catch (IOException ioe) {
            throw new RWMemoryException("Cannot read " + fileName + ": " + ioe);
        }

        if ((image.length < 52) || (0x7F != image[0]) || ('E' != image[1])
                || ('L' != image[2]) || ('F' != image[3])) {
            throw new RWMemoryException(fileName + " is not an ELF file");
        }
        if (ELFCLASS32 != image[4]) {
            throw new RWMemoryException(fileName + " is not a 32-bit ELF file");
        }

        ByteBuffer elf = ByteBuffer.wrap(image);
        elf.order((ELFDATA2MSB == image[5]) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        try {
            int shoff     = elf.getInt(0x20);
            int shentsize = elf.getShort(0x2E) & 0xFFFF;
            int shnum     = elf.getShort(0x30) & 0xFFFF;
            int shstrtab  = elf.getInt(shoff + (elf.getShort(0x32) & 0xFFFF) * shentsize + 16);

            for (int i = 0; i < shnum; i++) {
                int header = shoff + i * shentsize;
                int type   = elf.getInt(header + 4);
                int flags  = elf.getInt(header + 8);
                long addr  = elf.getInt(header + 12) & 0xFFFFFFFFL;
                int offset = elf.getInt(header + 16);
                int size   = elf.getInt(header + 20);

                if ((0 == (flags & SHF_ALLOC)) || (SHT_NOBITS == type) || (size <= 0))
                    continue;

                byte[] data = new byte[size];
                System.arraycopy(image, offset, data, 0, size);
                add(addr, data);

                // The name is a zero terminated string in the section name table
                int nameStart = shstrtab + elf.getInt(header);
                int nameEnd = nameStart;
                while (0 != image[nameEnd])
                    nameEnd++;
                read.add(new String(image, nameStart, nameEnd - nameStart, StandardCharsets.US_ASCII));
            }
        } catch (IndexOutOfBoundsException ioobe) {
            throw new RWMemoryException(fileName + " is a truncated ELF file");
        }

        return read;
    }
}
