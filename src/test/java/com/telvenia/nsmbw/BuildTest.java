/*
 * Runs the whole on-device build under Robolectric with the stub tools set up by Host.prepare,
 * after each test imports a fresh disc image. It checks that a first build logs all six steps and
 * leaves a library with a stamp file beside it, and that a second run only links. It also checks
 * that a compile failure reports clang's own output, and that a cancel during the compile keeps
 * the finished objects for the next build. Results come from BuildService.status(), which Host.run
 * polls until running turns false.
 */
package com.telvenia.nsmbw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvenia.nsmbw.build.DeviceBuilder;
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

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context app;

    @Before
    public void importDisc() throws Exception {
        app = Host.prepare();
        File image = TestDisc.plain(folder.getRoot(), "RSBE01", true);
        // build is false, so this run only imports, and each test starts from an imported but
        // unbuilt game.
        assertEquals("The game is imported.", Host.run(Host.uris(List.of(image)), false).result);
    }

    private String log() throws Exception {
        return Files.readString(DeviceBuilder.logFile(app).toPath());
    }

    @Test
    public void buildsThenOnlyLinks() throws Exception {
        BuildService.Status status = Host.run(List.of(), true);
        assertEquals(null, status.error);
        assertEquals("The game is built (0 min). Tap Play.", status.result);
        // Each step writes a header line of the form "== n/6 " into the log, so all six must
        // appear.
        for (int step = 1; step <= 6; step++) {
            assertTrue(log().contains("== " + step + "/6 "));
        }
        File library = new File(app.getFilesDir(), "game-lib/libmain.so");
        assertEquals(library, DeviceBuilder.builtLibrary(app));
        assertTrue(new File(library.getParentFile(), "stamp").isFile());

        // After a complete build linkOnly reports true, and the following run logs "linking only"
        // while giving the same result line.
        assertTrue(DeviceBuilder.linkOnly(app));
        assertEquals("The game is built (0 min). Tap Play.", Host.run(List.of(), true).result);
        assertTrue(log().contains("linking only"));
    }

    @Test
    public void aShardThatDoesNotCompileFailsWithClangsLines() throws Exception {
        // the module's name goes into its shard's code
        File modules = new File(AppFiles.gameDir(app), "files/module");
        assertTrue(new File(modules, "a.rel").renameTo(new File(modules, "a-b.rel")));
        String error = Host.run(List.of(), true).error;
        assertTrue(error, error.startsWith("clang a-b.cpp failed (exit 1):\n")
                && error.contains("a-b.cpp:2:") && error.contains("error"));
        // The shard's input a-b.bin is still written under builder/kit/game even though its
        // compile failed.
        assertTrue(new File(app.getFilesDir(), "builder/kit/game/a-b.bin").isFile());
    }

    @Test
    public void aCancelDuringTheCompileStopsAndTheNextBuildKeepsTheObjects() throws Exception {
        // Started by hand rather than through Host.run so the test can act mid-run: step 4 is the
        // compile, and done >= 1 means at least one shard has finished.
        BuildService.start(app, List.of(), true);
        Host.startService();
        Host.await(() -> BuildService.status().step == 4 && BuildService.status().done >= 1);
        BuildService.cancel();
        Host.await(() -> !BuildService.status().running);
        assertEquals("Stopped. Start the build again to carry on where it stopped.",
                BuildService.status().error);
        File object = new File(app.getFilesDir(), "builder/obj/shard/a.cpp.o");
        long made = object.lastModified();
        assertTrue(object.isFile());
        assertEquals("The game is built (0 min). Tap Play.", Host.run(List.of(), true).result);
        // An unchanged modification time shows the second build reused a.cpp.o rather than
        // compiling it again.
        assertEquals(made, object.lastModified());
    }
}
