/*
 * Plays the built game under Robolectric. It imports and builds with the stub tools, taps the
 * launcher's Play, then starts GameActivity from the intent the launcher sent. The companion shows
 * on the second screen as a Presentation, and its private hud array, read by reflection, shows
 * what the game last reported. Surface creation is sent by hand through the fake holder's
 * callbacks, and the main looper is idled so posted HUD updates arrive. A second test checks that
 * without a built library the activity finishes with a toast.
 */
package com.telvenia.nsmbw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Presentation;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.telvenia.nsmbw.build.TestDisc;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The HUD values the companion was last given. */
    static int[] hud(Presentation companion) throws Exception {
        // The companion's view is the first child of its content frame, and its hud array is
        // returned as it stands.
        Object view = ((ViewGroup) companion.findViewById(android.R.id.content)).getChildAt(0);
        Field hud = view.getClass().getDeclaredField("hud");
        hud.setAccessible(true);
        return (int[]) hud.get(view);
    }

    /** Reports the game's surface as created, as the window system does. */
    static void surfaceCreated(GameActivity game) {
        SurfaceView view = (SurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void playsWithTheCompanionOnTheSecondScreen() throws Exception {
        Application app = Host.prepare();
        int second = Host.secondScreen();
        // Adds a fighter mod named alpha before the build; the roster check at the end looks for
        // its fighter.
        ModTest.fighter(app, "alpha", "Fighter40.dat", "ROY");
        File image = TestDisc.plain(folder.getRoot(), "RSBE01", true);
        assertEquals("The game is built (0 min). Tap Play.", Host.run(Host.uris(List.of(image)), true).result);

        LauncherActivity launcher = LauncherTest.open(true);
        LauncherTest.button(launcher, "Play").performClick();
        GameActivity game = Robolectric.buildActivity(GameActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        Presentation companion = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(companion.isShowing());
        assertEquals(second, companion.getDisplay().getDisplayId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Before the surface exists, the companion has been given an empty HUD.
        assertArrayEquals(new int[0], hud(companion));

        // The surface is reported as created before any key press is sent.
        surfaceCreated(game);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int[] hud = hud(companion);
        // 15 values: three leading values and two groups of six, the same layout CompanionTest
        // feeds the companion.
        assertEquals(15, hud.length);
        assertEquals(100, hud[3 + 3]);     // player 1's damage: 10% a press
        assertTrue(Arrays.stream(BrawlData.roster()).anyMatch(fighter -> fighter.name.equals("Roy")));
    }

    @Test
    public void withoutALibraryItFinishesWithAMessage() {
        Host.prepare();
        // Nothing is built in this test, so the activity finishes during setup.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(game.isFinishing());
        assertEquals("The game isn't built yet. Build it first.", ShadowToast.getTextOfLatestToast());
    }
}
