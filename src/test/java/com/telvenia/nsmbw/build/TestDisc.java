package com.telvenia.nsmbw.build;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Writes a stand-in disc: one game partition, encrypted with the stand-in key, as a plain image
 * or as a WBFS file in two parts. */
public final class TestDisc {
    private static final int DOL = 0x2500;
    private static final int FST = 0x2800;
    private static final int FILES = 0x3000;
    private static final int PARTITION = 0x50000;

    /** Writes the stand-in disc's WBFS parts into the given folder, for the start. */
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        System.out.println(wbfs(dir, image(files("RSBE01", true))));
    }

    /**
     * The game's files as they are extracted, by path: sys/, files/info.txt (over a cluster
     * long by default) and, with modules, files/module/a.rel (id 1, version 1, pointing at its
     * own data and main.dol) and b.rel (id 2, version 3, pointing at a and main.dol). The files
     * under files/ lie one after another from 0x3000, 32-byte aligned.
     */
    public static Map<String, byte[]> files(String id, boolean modules) {
        return files(id, modules, 0x9000);
    }

    public static Map<String, byte[]> files(String id, boolean modules, int infoSize) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] names = "info.txt\0module\0a.rel\0b.rel\0".getBytes(StandardCharsets.US_ASCII);
        int count = modules ? 5 : 2;
        ByteBuffer fst = ByteBuffer.allocate((count * 12 + names.length + 3) & ~3);
        fst.putInt(0, 0x01000000).putInt(8, count).put(count * 12, names);
        ByteBuffer boot = ByteBuffer.allocate(0x440).put(id.getBytes(StandardCharsets.US_ASCII));
        boot.putInt(0x18, 0x5D1C9EA3).putInt(0x420, DOL >> 2).putInt(0x424, FST >> 2)
                .putInt(0x428, fst.capacity() >> 2);
        files.put("sys/boot.bin", boot.array());
        files.put("sys/bi2.bin", pattern(0x2000, 3));
        files.put("sys/apploader.img", ByteBuffer.wrap(pattern(0x80, 5)).putInt(0x14, 0x40)
                .putInt(0x18, 0x20).array());
        // one text section (0x100 bytes at 0x80004000) and a bss up to 0x800044E0
        ByteBuffer dol = ByteBuffer.allocate(0x200).putInt(0, 0x100).putInt(0x48, 0x80004000)
                .putInt(0x90, 0x100).putInt(0xD8, 0x80004100).putInt(0xDC, 0x3E0)
                .putInt(0xE0, 0x80004000).put(0x100, pattern(0x100, 7));
        files.put("sys/main.dol", dol.array());
        files.put("sys/fst.bin", fst.array());
        files.put("files/info.txt", pattern(infoSize, 11));
        if (modules) {
            files.put("files/module/a.rel", rel(1, 1, new long[] {1, 0, 202, 2, 0, 0, 1, 2, 8},
                    new long[] {0, 0, 202, 2, 0, 4, 1, 0, 0x80004010}));
            files.put("files/module/b.rel", rel(2, 3, new long[] {1, 0, 202, 1, 0, 0, 1, 2, 4,
                    12, 10, 1, 0}, new long[] {0, 0, 202, 1, 0, 6, 6, 0, 0x80409000,
                    4, 4, 0, 0x80409000, 6, 10, 0, 0x80004000}));
            // the module folder holds entries 3 and 4
            fst.putInt(24, 0x01000009).putInt(28, 0).putInt(32, 5);
        }
        int[] nameOffsets = {0, 0, 0, 16, 22};
        int entry = 1;
        int at = FILES;
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            if (file.getKey().startsWith("files/")) {
                fst.putInt(entry * 12, nameOffsets[entry]).putInt(entry * 12 + 4, at >> 2)
                        .putInt(entry * 12 + 8, file.getValue().length);
                entry += entry == 1 ? 2 : 1;
                at += (file.getValue().length + 31) & ~31;
            }
        }
        return files;
    }

    /** Writes a plain image of the game's files into a new file in dir. */
    public static File plain(File dir, String id, boolean modules) throws Exception {
        File file = File.createTempFile("disc", ".iso", dir);
        Files.write(file.toPath(), image(files(id, modules)));
        return file;
    }

    /** A plain disc image holding the game's files. */
    public static byte[] image(Map<String, byte[]> files) throws Exception {
        byte[] user = new byte[FILES + files.get("files/info.txt").length + 0x1000];
        int[] sys = {0, 0x440, 0x2440, DOL, FST};
        int i = 0;
        int at = FILES;
        for (byte[] file : files.values()) {
            int offset = i < sys.length ? sys[i] : at;
            if (i++ >= sys.length) {
                at += (file.length + 31) & ~31;
            }
            System.arraycopy(file, 0, user, offset, file.length);
        }
        int clusters = (user.length + 0x7BFF) / 0x7C00;
        byte[] disc = new byte[PARTITION + 0x20000 + clusters * 0x8000];
        System.arraycopy(files.get("sys/boot.bin"), 0, disc, 0, 0x400);
        // an update partition (type 1), then the game's (type 0); the ticket's title id and data
        ByteBuffer.wrap(disc).putInt(0x40000, 2).putInt(0x40004, 0x40020 >> 2)
                .putInt(0x40020, 0x48000 >> 2).putInt(0x40024, 1)
                .putInt(0x40028, PARTITION >> 2).putInt(0x4002C, 0)
                .putInt(PARTITION + 0x2B8, 0x20000 >> 2).put(PARTITION + 0x1DC, (byte) 1);
        byte[] titleKey = pattern(16, 13);
        byte[] iv = Arrays.copyOf(Arrays.copyOfRange(disc, PARTITION + 0x1DC, PARTITION + 0x1E4), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        aes(cipher, key(), iv, titleKey, 0, 16, disc, PARTITION + 0x1BF);
        for (int c = 0; c < clusters; c++) {
            int start = PARTITION + 0x20000 + c * 0x8000;
            Arrays.fill(disc, start + 0x3D0, start + 0x3E0, (byte) (c + 1));
            aes(cipher, titleKey, Arrays.copyOfRange(disc, start + 0x3D0, start + 0x3E0), user,
                    c * 0x7C00, Math.min(0x7C00, user.length - c * 0x7C00), disc, start + 0x400);
        }
        return disc;
    }

    /** Writes the image as a WBFS file with 128 KiB sectors, split into disc.wbfs and disc.wbf1. */
    public static List<File> wbfs(File dir, byte[] disc) throws Exception {
        int sector = 1 << 17;
        int discSectors = (disc.length + sector - 1) / sector;
        ByteBuffer out = ByteBuffer.allocate((2 + discSectors) * sector).put("WBFS".getBytes());
        out.putInt(4, out.capacity() / 512).put(8, (byte) 9).put(9, (byte) 17).put(12, (byte) 1);
        out.put(0x200, disc, 0, 0x100);
        int next = 2;
        for (int i = 0; i < discSectors; i++) {
            byte[] part = Arrays.copyOfRange(disc, i * sector, (i + 1) * sector);
            // an empty sector isn't stored: its wlba entry stays 0
            if (!Arrays.equals(part, new byte[sector])) {
                out.putShort(0x300 + 2 * i, (short) next).put(next++ * sector, part);
            }
        }
        File main = new File(dir, "disc.wbfs");
        File rest = new File(dir, "disc.wbf1");
        Files.write(main.toPath(), Arrays.copyOf(out.array(), 0x31234));
        Files.write(rest.toPath(), Arrays.copyOfRange(out.array(), 0x31234, next * sector));
        return List.of(main, rest);
    }

    /** The stand-in common key on the test class path. */
    static byte[] key() throws Exception {
        return TestDisc.class.getResourceAsStream("common-key.bin").readAllBytes();
    }

    private static void aes(Cipher cipher, byte[] key, byte[] iv, byte[] in, int from, int length,
                            byte[] out, int to) throws Exception {
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        cipher.doFinal(in, from, length, out, to);
    }

    /**
     * A module: a null section, text (0x20 bytes at 0x70, executable: a bl at 0x0C and 0x10, a
     * lis at 0x14), data (0x10 at 0x90), a 0x40-byte bss, the prolog at text + 4, alignment 0x400 (from version 2). Each import is
     * its module id, then records of (skip, type, section, addend); END is added.
     */
    static byte[] rel(int id, int version, long[]... imports) {
        ByteBuffer b = ByteBuffer.allocate(0x200);
        b.putInt(0, id).putInt(0x0C, 4).putInt(0x10, 0x50).putInt(0x1C, version).putInt(0x20, 0x40)
                .putInt(0x24, 0xB0).putInt(0x28, 0xA0).putInt(0x2C, 8 * imports.length)
                .put(0x30, (byte) 1).putInt(0x34, 4).putInt(0x40, 0x400).putInt(0x44, 0x20);
        b.putInt(0x58, 0x71).putInt(0x5C, 0x20).putInt(0x60, 0x90).putInt(0x64, 0x10).putInt(0x6C, 0x40);
        b.putInt(0x7C, 0x48000001).putInt(0x80, 0x48000001).putInt(0x84, 0x3C600000);
        b.putInt(0x90, 0x11223344);
        int at = 0xB0;
        for (int i = 0; i < imports.length; i++) {
            b.putInt(0xA0 + 8 * i, (int) imports[i][0]).putInt(0xA4 + 8 * i, at);
            for (int r = 1; r < imports[i].length; r += 4, at += 8) {
                b.putShort(at, (short) imports[i][r]).put(at + 2, (byte) imports[i][r + 1])
                        .put(at + 3, (byte) imports[i][r + 2]).putInt(at + 4, (int) imports[i][r + 3]);
            }
            b.put(at + 2, (byte) 203);
            at += 8;
        }
        return Arrays.copyOf(b.array(), at);
    }

    private static byte[] pattern(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * seed + i / 251);
        }
        return bytes;
    }
}
