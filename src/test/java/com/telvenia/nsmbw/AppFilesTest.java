/*
 * Checks the two validators of an imported game. headerProblem judges the first bytes of a disc
 * header and returns null when it accepts them, or else a sentence naming what is wrong.
 * gameProblem looks through an extracted game folder and reads sys/boot.bin through the same
 * header rules. The second test removes files one at a time, so each message shows which check
 * runs first when several pieces are gone.
 */
package com.telvenia.nsmbw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telvenia.nsmbw.build.TestDisc;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class AppFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds an eight-byte header: the six-character id, then a byte for the disc number and one
     * for the revision. The two NUL chars only reserve those last two slots. ISO-8859-1 gives one
     * byte per char, so indexes 6 and 7 line up with the slots.
     */
    private static String problem(String id, int disc, int revision) {
        byte[] header = (id + "\0\0").getBytes(StandardCharsets.ISO_8859_1);
        header[6] = (byte) disc;
        header[7] = (byte) revision;
        return AppFiles.headerProblem(header);
    }

    @Test
    public void headerRules() {
        assertNull(problem("RSBE01", 0, 0));
        assertNull(problem("RSBE01", 0, 2));
        assertEquals("this disc is another game (RMGE01): import your own RSBE01 disc",
                problem("RMGE01", 0, 0));
        assertEquals("this disc is for another region (RSBP01): the US disc, RSBE01, is needed",
                problem("RSBP01", 0, 0));
        // Disc byte 1 is the second disc, so only 0 passes for that byte.
        assertEquals("this is disc 2 of the game: import the first disc", problem("RSBE01", 1, 0));
        assertEquals("unknown revision 3 of the disc: revisions 0 to 2 are known",
                problem("RSBE01", 0, 3));
        // Seven bytes is one short of the eight that id, disc and revision fill.
        assertEquals("the disc's header is too short to read", AppFiles.headerProblem(new byte[7]));
    }

    @Test
    public void gameProblemNamesWhatIsMissing() throws Exception {
        File game = folder.newFolder();
        for (Map.Entry<String, byte[]> file : TestDisc.files("RSBE01", true).entrySet()) {
            new File(game, file.getKey()).getParentFile().mkdirs();
            Files.write(new File(game, file.getKey()).toPath(), file.getValue());
        }
        assertNull(AppFiles.gameProblem(game));
        new File(game, "files/module/a.rel").delete();
        new File(game, "files/module/b.rel").delete();
        // Header and code are still present here, so only the module check fails.
        assertEquals("the game's modules (files/module/*.rel) are missing", AppFiles.gameProblem(game));
        new File(game, "sys/main.dol").delete();
        // The modules are still missing too, so the code check comes before the module check.
        assertEquals("the game's code (sys/main.dol) is missing", AppFiles.gameProblem(game));
        Files.write(new File(game, "sys/boot.bin").toPath(), "RSBE".getBytes());
        // Code and modules are both missing, yet the header message wins, so boot.bin is read
        // first and a four-byte file trips its length rule.
        assertEquals("the disc's header is too short to read", AppFiles.gameProblem(game));
        new File(game, "sys/boot.bin").delete();
        assertEquals("the game's header (sys/boot.bin) is missing", AppFiles.gameProblem(game));
    }
}
