/*
 * Drives LauncherActivity through its views. The helpers collect every shown TextView depth first,
 * take the first as the status line and find buttons by the start of their label. The tests import
 * a split image through the picker's result, follow the status as a build runs, stop a run, step
 * the Mod button through the folders under SD, and start GameActivity either from Play or on an
 * external display. Builds run apart from the test thread, so follow waits for each change of
 * running, step or title before reading the screen again.
 */
package com.telvenia.nsmbw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telvenia.nsmbw.build.TestDisc;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void prepare() {
        app = Host.prepare();
    }

    /**
     * In the last test, false with a game ready makes the launcher start the game by itself, while
     * true stays on the menu.
     */
    static LauncherActivity open(boolean showStartMenu) {
        return Robolectric.buildActivity(LauncherActivity.class,
                new Intent().putExtra("showStartMenu", showStartMenu)).setup().get();
    }

    /** The texts the screen shows, the status first. */
    static List<TextView> shown(View view, List<TextView> texts) {
        // Only visible TextViews are kept, buttons included. They come in depth-first order, so
        // the status line, placed first, is item 0.
        if (view instanceof TextView text && view.isShown()) {
            texts.add(text);
        }
        // The loop condition both tests for a group and binds it, so a leaf view runs no
        // iterations.
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            shown(group.getChildAt(i), texts);
        }
        return texts;
    }

    static String status(Activity activity) {
        // Idles the main looper for 500 ms so posted status updates reach the views before they
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shown(activity.findViewById(android.R.id.content), new ArrayList<>()).get(0)
                .getText().toString();
    }

    /** Hands on the launcher's status line each time it changes, until the run ends. */
    static void follow(Activity launcher, Consumer<String> lines) {
        BuildService.Status run = BuildService.status();
        String shown = "";
        while (true) {
            boolean running = run.running;
            // Snapshot of running, step and title taken before the screen is read. Because running
            // is read first, the screen shown after the run ends is still reported before the loop
            // returns.
            String state = running + " " + run.step + run.title;
            String now = status(launcher);
            if (!now.equals(shown)) {
                // Only changed lines are passed on, so each status appears once, in order.
                lines.accept(shown = now);
            }
            if (!running) {
                return;
            }
            Host.await(() -> !state.equals(run.running + " " + run.step + run.title));
        }
    }

    static Button button(Activity activity, String label) {
        for (TextView text : shown(activity.findViewById(android.R.id.content), new ArrayList<>())) {
            // Matches on the label's start, since labels such as "Mod: beta" carry a value after
            // the fixed part.
            if (text instanceof Button button && text.getText().toString().startsWith(label)) {
                return button;
            }
        }
        return null;
    }

    private void importGame() throws Exception {
        Host.run(Host.uris(List.of(TestDisc.plain(folder.getRoot(), "RSBE01", true))), false);
    }

    @Test
    public void importsAndBuildsThroughTheScreen() throws Exception {
        LauncherActivity launcher = open(false);
        assertEquals("Game Builder", launcher.getTitle().toString());
        assertEquals(R.style.AppTheme, launcher.getThemeResId());
        // Play is disabled while no game is built.
        assertFalse(button(launcher, "Play").isEnabled());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        // Clears any activity start recorded while opening, so the next read is the picker's.
        shadowOf(launcher).getNextStartedActivity();
        button(launcher, "Import your disc").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        List<File> parts = TestDisc.wbfs(folder.newFolder(),
                TestDisc.image(TestDisc.files("RSBE01", true)));
        // Both WBFS parts come back in the result's ClipData, as a multi-select pick returns them.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(parts.get(0)));
        picked.addItem(new ClipData.Item(Uri.fromFile(parts.get(1))));
        Intent result = new Intent();
        result.setClipData(picked);
        // Delivering the result makes the launcher send the service intent, which
        // Host.startService then runs.
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, result);
        Host.startService();
        List<String> seen = new ArrayList<>();
        follow(launcher, seen::add);
        assertTrue(seen.toString(), seen.contains("4/6 Compile (the long part)"));
        assertEquals("The game is built (0 min). Tap Play.", seen.get(seen.size() - 1));
        assertTrue(button(launcher, "Play").isEnabled());

        // The notification posted with id 2 opens the launcher with the start menu shown.
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        Intent opens = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("showStartMenu", false));
    }

    @Test
    public void stopEndsTheRun() throws Exception {
        importGame();
        LauncherActivity launcher = open(true);
        button(launcher, "Build the game").performClick();
        Host.startService();
        // Waits until the service reaches a step. status then idles the looper so the running
        // screen, with its Stop button, is shown before the click.
        Host.await(() -> BuildService.status().step >= 1);
        status(launcher);
        button(launcher, "Stop").performClick();
        Host.await(() -> !BuildService.status().running);
        assertEquals("Stopped. Start the build again to carry on where it stopped.", status(launcher));
    }

    @Test
    public void theModButtonStepsThroughVanillaAndTheBuilds() {
        // Two mod folders under SD. Three taps give beta, vanilla and alpha in turn, and the
        // button label follows each choice.
        new File(AppFiles.dataDir(app), "SD/beta").mkdirs();
        new File(AppFiles.dataDir(app), "SD/alpha").mkdirs();
        LauncherActivity launcher = open(true);
        for (String next : new String[] {"beta", "vanilla", "alpha"}) {
            button(launcher, "Mod: ").performClick();
            assertEquals(next, AppFiles.modBuild(app));
            assertEquals("Mod: " + next, button(launcher, "Mod: ").getText().toString());
        }
    }

    @Test
    public void playAndTheIconStartTheGame() throws Exception {
        importGame();
        File bundled = folder.newFolder();
        new File(bundled, "libmain.so").createNewFile();
        // Points the installer's native library folder at one holding libmain.so, so Play can
        // start the game without a build.
        app.getApplicationInfo().nativeLibraryDir = bundled.getPath();
        // Granted up front so the launcher has no permission left to ask for.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LauncherActivity menu = open(true);
        // With the menu shown, nothing starts on its own.
        assertNull(shadowOf(menu).getNextStartedActivity());
        button(menu, "Play").performClick();
        assertEquals(GameActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Once an external display exists, opening without the menu starts the game for a result,
        // with that display's id in the launch options.
        int external = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL);
        ShadowActivity.IntentForResult game = shadowOf(open(false)).getNextStartedActivityForResult();
        assertEquals(GameActivity.class.getName(), game.intent.getComponent().getClassName());
        assertEquals(external, ActivityOptions.fromBundle(game.options).getLaunchDisplayId());
    }
}
