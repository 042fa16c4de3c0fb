/*
 * Checks how BrawlData.loadMod turns a mod build's BrawlEx FighterConfig files under SD/ into
 * roster entries added after the base FIGHTERS. The fighter helper writes one config file, and
 * added lists the names of the entries past the base roster. The first test covers which build is
 * read. The second covers which files count and how their names come out.
 */
package com.telvenia.nsmbw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ModTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A BrawlEx FighterConfig file of a mod build under SD/. */
    static void fighter(Context context, String build, String file, String internal) throws Exception {
        // Each build gets its own folder, so two builds can hold files of the same name without
        // overwriting each other.
        File dir = new File(AppFiles.dataDir(context), "SD/" + build + "/pf/BrawlEx/FighterConfig");
        dir.mkdirs();
        // The buffer is zero-filled, so the file is 0x100 bytes with "FCFG" at 0, the internal
        // name at 0xB0 and zeros after it.
        Files.write(new File(dir, file).toPath(), ByteBuffer.allocate(0x100).put("FCFG".getBytes())
                .put(0xB0, internal.getBytes()).array());
    }

    private String[] added() {
        BrawlData.Fighter[] roster = BrawlData.roster();
        // Only entries from index FIGHTERS.length onward are listed, so the base fighters never
        // show up in the result.
        return Arrays.stream(roster, BrawlData.FIGHTERS.length, roster.length)
                .map(fighter -> fighter.name).toArray(String[]::new);
    }

    @Test
    public void loadModTakesTheChosenBuildElseTheFirst() throws Exception {
        fighter(app, "alpha", "Fighter40.dat", "ROY");
        fighter(app, "beta", "Fighter40.dat", "SHULK");
        // No build has been chosen yet, so the expected Roy comes from "alpha", the first build.
        BrawlData.loadMod(app);
        assertArrayEquals(new String[] {"Roy"}, added());
        AppFiles.setModBuild(app, "beta");
        BrawlData.loadMod(app);
        assertArrayEquals(new String[] {"Shulk"}, added());
        // "vanilla" must give back the base array itself (assertSame), not an equal copy.
        AppFiles.setModBuild(app, "vanilla");
        BrawlData.loadMod(app);
        assertSame(BrawlData.FIGHTERS, BrawlData.roster());
    }

    @Test
    public void modFightersFollowBrawlExRules() throws Exception {
        fighter(app, "m", "Fighter00.dat", "ZERO");       // a slot the base game uses
        fighter(app, "m", "Fighter41.dat", "ZERO");
        fighter(app, "m", "Fighter42.dat", "MARIO");      // clashes with the base Mario
        fighter(app, "m", "fighter43.DAT", "ALUCARD");
        Files.write(new File(AppFiles.dataDir(app), "SD/m/pf/BrawlEx/FighterConfig/Fighter44.dat")
                .toPath(), "FCFG".getBytes());            // too short
        Files.write(new File(AppFiles.dataDir(app), "SD/m/pf/BrawlEx/FighterConfig/Fighter46.dat")
                .toPath(), new byte[0x100]);              // no FCFG header
        BrawlData.loadMod(app);
        // The expected names are in alphabetical order, not slot order (41, 42, 43). Only one Zero
        // appears, and the files without a header or too short add nothing.
        assertArrayEquals(new String[] {"Alucard", "Mario (mod)", "Zero"}, added());
        assertEquals("Zero", BrawlData.nameOf(0x41));
    }
}
