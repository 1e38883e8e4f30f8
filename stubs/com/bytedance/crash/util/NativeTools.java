// Stand-in for the Npth crash SDK (com.bytedance.crash): reads the GNU build id of a native
// library from its ELF notes. A name that is not a file is looked up among the libraries this
// process has mapped (/proc/self/maps). Returns "" when no id is found.
package com.bytedance.crash.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public final class NativeTools {
    private static final NativeTools INSTANCE = new NativeTools();
    private static final int PT_NOTE = 4;
    private static final int NT_GNU_BUILD_ID = 3;

    public static NativeTools get() {
        return INSTANCE;
    }

    public String getBuildID(String nameOrPath) {
        File file = new File(nameOrPath);
        if (!file.isFile()) {
            file = findMapped(nameOrPath);
        }
        try {
            return file == null ? "" : readBuildId(file);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    private static File findMapped(String name) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int path = line.indexOf('/');
                if (path >= 0 && line.endsWith("/" + name)) {
                    return new File(line.substring(path));
                }
            }
        } catch (IOException e) {
            // no maps on this system
        }
        return null;
    }

    private static String readBuildId(File file) throws IOException {
        try (FileChannel channel = FileChannel.open(file.toPath())) {
            ByteBuffer elf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            if (elf.getInt(0) != 0x7f454c46) {
                return "";
            }
            boolean is64 = elf.get(4) == 2;
            elf.order(elf.get(5) == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            long phoff = is64 ? elf.getLong(0x20) : elf.getInt(0x1c) & 0xffffffffL;
            int phentsize = elf.getShort(is64 ? 0x36 : 0x2a) & 0xffff;
            int phnum = elf.getShort(is64 ? 0x38 : 0x2c) & 0xffff;
            for (int i = 0; i < phnum; i++) {
                int ph = (int) (phoff + (long) i * phentsize);
                if (elf.getInt(ph) != PT_NOTE) {
                    continue;
                }
                int offset = (int) (is64 ? elf.getLong(ph + 8) : elf.getInt(ph + 4));
                int end = offset + (int) (is64 ? elf.getLong(ph + 32) : elf.getInt(ph + 16));
                for (int note = offset; note + 12 <= end; ) {
                    int nameSize = elf.getInt(note);
                    int descSize = elf.getInt(note + 4);
                    int desc = note + 12 + ((nameSize + 3) & ~3);
                    if (elf.getInt(note + 8) == NT_GNU_BUILD_ID && nameSize == 4 && elf.get(note + 12) == 'G'
                            && elf.get(note + 13) == 'N' && elf.get(note + 14) == 'U') {
                        StringBuilder id = new StringBuilder();
                        for (int k = 0; k < descSize; k++) {
                            id.append(String.format("%02x", elf.get(desc + k)));
                        }
                        return id.toString();
                    }
                    note = desc + ((descSize + 3) & ~3);
                }
            }
            return "";
        }
    }
}
