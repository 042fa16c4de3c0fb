/*
 * Tests BrawlModules.build, which links the REL modules in files/module against sys/main.dol and
 * writes them into an output folder. That folder holds modules.txt, one relocated .bin per module,
 * and copies of main.dol and codehandler.bin. The link helper writes a game's files into a
 * temporary folder, adds a two-byte code handler and builds into "linked". One test traces
 * placement and relocation values. The other checks the errors for an unknown relocation type and
 * a missing imported module.
 */
package com.telvenia.nsmbw.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrawlModulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File link(Map<String, byte[]> files) throws IOException {
        File game = folder.newFolder();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            File to = new File(game, file.getKey());
            to.getParentFile().mkdirs();
            Files.write(to.toPath(), file.getValue());
        }
        Files.write(new File(game, "codehandler.bin").toPath(), new byte[] {1, 2});
        File out = new File(game, "linked");
        // Inputs are the module folder, main.dol and the code handler; out is the output folder.
        BrawlModules.build(new File(game, "files/module"), new File(game, "sys/main.dol"),
                new File(game, "codehandler.bin"), out);
        return out;
    }

    @Test
    public void placesAndRelocatesTheModulePair() throws IOException {
        // a is 0xE0 = 224 bytes, so its bss starts right after it at 0x800045C0. b's 248 bytes end
        // at 0x800048F8, which 32-byte alignment raises to 0x80004900. Each prolog is base + 0x74
        // (text at 0x70, prolog at text + 4), e.g. 0x800044E0 + 0x74 = 0x80004554.
        File out = link(TestDisc.files("RSBE01", true));
        // main.dol ends at 0x800044E0; a (version 1) aligns to 32 there, 0xE0 bytes, bss at
        // 0x800045C0; b aligns to its 0x400 past a's bss, at 0x80004800.
        assertEquals("a 1 0x800044E0 224 0x800045C0 64 0x80004554 0x00000000\n"
                        + "b 2 0x80004800 248 0x80004900 64 0x80004874 0x00000000\n",
                Files.readString(new File(out, "modules.txt").toPath()));
        // a's data section is at file offset 0x90, so it loads at 0x800044E0 + 0x90 = 0x80004570.
        ByteBuffer a = ByteBuffer.wrap(Files.readAllBytes(new File(out, "a.bin").toPath()));
        assertEquals(0x80004578, a.getInt(0x90));          // ADDR32 to its own data + 8
        assertEquals(0x80004010, a.getInt(0x94));          // ADDR32 into main.dol
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(out, "b.bin").toPath()));
        assertEquals(0x80004574, b.getInt(0x70));          // ADDR32 to a's data + 4
        // The high half of 0x80409000 is 0x8040. The low half 0x9000 is negative as a signed
        // 16-bit value, so HA adds 1.
        assertEquals((short) 0x8041, b.getShort(0x76));    // HA of 0x80409000
        assertEquals((short) 0x9000, b.getShort(0x7A));    // LO
        // The offset is 0x80004550 - 0x8000487C = -0x32C. Masked to 0x03FFFCD4 and merged into
        // 0x48000001, that gives 0x4BFFFCD5.
        assertEquals(0x4BFFFCD5, b.getInt(0x7C));          // bl to a's text: 0x80004550 - 0x8000487C
        assertEquals(0x4BFFF781, b.getInt(0x80));          // bl into main.dol: 0x80004000 - 0x80004880
        // No record points at the lis, so it keeps its word.
        assertEquals(0x3C600000, b.getInt(0x84));
        assertTrue(new File(out, "main.dol").isFile() && new File(out, "codehandler.bin").isFile());
    }

    @Test
    public void refusesAnUnknownTypeOrModule() {
        Map<String, byte[]> files = TestDisc.files("RSBE01", true);
        // The module imports itself with a record of type 50, which the linker must refuse.
        files.put("files/module/b.rel", TestDisc.rel(2, 3, new long[] {2, 0, 202, 1, 0, 0, 50, 1, 0}));
        assertEquals("module b has a relocation of unknown type 50",
                assertThrows(IOException.class, () -> link(files)).getMessage());
        files.put("files/module/b.rel", TestDisc.rel(2, 3, new long[] {9, 0, 202, 1, 0}));
        // Only the start of the message is checked.
        assertTrue(assertThrows(IOException.class, () -> link(files)).getMessage()
                .startsWith("module b imports module 9, which is not in "));
    }
}
