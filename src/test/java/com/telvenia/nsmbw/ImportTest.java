/*
 * Runs imports only (build false) through Host.run and compares every extracted file with the
 * bytes TestDisc generated. It covers a plain image and a WBFS split into parts that are handed
 * over out of order. It also covers refusals of a non-disc file, of another game and of a disc
 * without modules, and a cancel during extraction. The refusal and cancel cases check the game
 * folder afterwards: no game after the refusals, and after the cancel the earlier game is still
 * there with its extra file.
 */
package com.telvenia.nsmbw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvenia.nsmbw.build.TestDisc;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context app;

    @Before
    public void prepare() {
        app = Host.prepare();
    }

    private File plain(String id, boolean modules) throws Exception {
        return TestDisc.plain(folder.getRoot(), id, modules);
    }

    /**
     * Compares each expected file byte for byte with its copy under gameDir, using the path as the
     * assertion message.
     */
    private void assertImported(Map<String, byte[]> files) throws Exception {
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(
                    new File(AppFiles.gameDir(app), file.getKey()).toPath()));
        }
    }

    @Test
    public void importsAPlainImageAndASplitWbfs() throws Exception {
        BuildService.Status status = Host.run(Host.uris(List.of(plain("RSBE01", true))), false);
        assertEquals(null, status.error);
        assertEquals("The game is imported.", status.result);
        assertImported(TestDisc.files("RSBE01", true));

        // Deletes the first import, so the second one has to write every file again.
        com.telvenia.nsmbw.build.DeviceBuilder.deleteRecursively(AppFiles.gameDir(app));
        List<File> parts = TestDisc.wbfs(folder.newFolder(),
                TestDisc.image(TestDisc.files("RSBE01", true)));
        // The parts are given second first, and the import still yields the same files.
        status = Host.run(Host.uris(List.of(parts.get(1), parts.get(0))), false);
        assertEquals("The game is imported.", status.result);
        assertImported(TestDisc.files("RSBE01", true));
    }

    @Test
    public void refusesOtherFilesAndGamesAndLeavesNoGame() throws Exception {
        File text = folder.newFile("notes.txt");
        Files.writeString(text.toPath(), "not a disc");
        assertEquals("the file is not a Wii disc image",
                Host.run(Host.uris(List.of(text)), false).error);
        assertEquals("this disc is another game (RMGE01): import your own RSBE01 disc",
                Host.run(Host.uris(List.of(plain("RMGE01", true))), false).error);
        assertEquals("the game's modules (files/module/*.rel) are missing",
                Host.run(Host.uris(List.of(plain("RSBE01", false))), false).error);
        // Neither the game folder nor a game.importing folder is left after the three refused
        // imports.
        assertFalse(AppFiles.gameDir(app).exists());
        assertFalse(new File(AppFiles.dataDir(app), "game.importing").exists());
    }

    @Test
    public void aCancelDuringExtractionKeepsTheEarlierGame() throws Exception {
        Host.run(Host.uris(List.of(plain("RSBE01", true))), false);
        File earlier = new File(AppFiles.gameDir(app), "earlier");
        earlier.createNewFile();
        // Clears the title so the wait below sees this run's "Read your disc", not a title left by
        // the first import.
        BuildService.status().title = "";
        File image = folder.newFile();
        // a file of a few MiB: the extraction checks for a stop after each MiB
        Files.write(image.toPath(), TestDisc.image(TestDisc.files("RSBE01", true, 4 << 20)));
        BuildService.start(app, Host.uris(List.of(image)), false);
        Host.startService();
        // Waits until extraction has begun before cancelling.
        Host.await(() -> BuildService.status().title.equals("Read your disc"));
        BuildService.cancel();
        Host.await(() -> !BuildService.status().running);
        assertEquals("Stopped. Start the build again to carry on where it stopped.",
                BuildService.status().error);
        // The marker file shows that the earlier game folder was kept, not replaced.
        assertTrue(earlier.isFile());
        assertImported(TestDisc.files("RSBE01", true));
    }
}
