/*
 * Drives the app under Robolectric the way a phone would, printing what the user would see. Host
 * setup and the second screen come first, then the launcher is built from a launcher intent.
 * Without the disc property it only prints the launcher's status texts. With it, the test clicks
 * Import, answers the document picker with the given files, starts the service and prints progress
 * and the launcher's texts. If Play is then enabled, it opens the game, presses A and prints the
 * companion screen's HUD.
 */
package com.telvenia.nsmbw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Presentation;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: runs the app in Robolectric as a phone would, the host's part done here. Left out of
 * the test run; `mvn -q test -Dtest=Start [-Ddisc=part,part...]`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Collects the launcher's visible texts through LauncherTest.shown. A button is printed as
     * "[text]", or "[text (disabled)]" when it is disabled.
     */
    private static String shows(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : LauncherTest.shown(activity.findViewById(android.R.id.content),
                new ArrayList<>())) {
            texts.add(view instanceof Button ? "[" + view.getText()
                    + (view.isEnabled() ? "]" : " (disabled)]") : view.getText().toString());
        }
        // Collapsing runs of newlines keeps empty texts from leaving blank lines.
        return String.join("\n", texts).replaceAll("\n+", "\n").trim();
    }

    @Test
    public void start() throws Exception {
        Host.prepare();
        Host.secondScreen();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        String disc = System.getProperty("disc");
        // With no disc given, the run stops after printing the launcher's status.
        if (disc == null) {
            LauncherTest.status(launcher);
            System.out.println(shows(launcher));
            return;
        }
        // the system's document picker, answered with the given parts
        LauncherTest.button(launcher, "Import").performClick();
        Intent pick;
        // Import may start other activities first, so started intents are skipped until the
        // ACTION_OPEN_DOCUMENT one is found.
        do {
            pick = shadowOf(launcher).getNextStartedActivity();
        } while (!Intent.ACTION_OPEN_DOCUMENT.equals(pick.getAction()));
        ClipData parts = null;
        // The comma-separated paths are made absolute file URIs. The first becomes the ClipData
        // and the rest are added as items, as a picker does for several chosen files.
        for (String part : disc.split(",")) {
            Uri uri = Uri.fromFile(new File(part).getAbsoluteFile());
            if (parts == null) {
                parts = ClipData.newRawUri("", uri);
            } else {
                parts.addItem(new ClipData.Item(uri));
            }
        }
        Intent picked = new Intent();
        picked.setClipData(parts);
        // The result is delivered to the launcher as if the picker returned it.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, picked);
        // The service is started only after the result has reached the launcher.
        Host.startService();
        LauncherTest.follow(launcher, System.out::println);
        System.out.println("-- the launcher shows:\n" + shows(launcher) + "\n--");

        if (LauncherTest.button(launcher, "Play").isEnabled()) {
            LauncherTest.button(launcher, "Play").performClick();
            // The game activity is built from the intent that Play started.
            GameActivity game = Robolectric.buildActivity(GameActivity.class,
                    shadowOf(launcher).getNextStartedActivity()).setup().get();
            GameTest.surfaceCreated(game);
            // A full press is sent: down, then up.
            game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
            game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
            // Idling the main looper for 200 ms lets posted work run before the HUD is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The HUD is read from the latest dialog, taken as the second-screen Presentation.
            System.out.println("companion HUD: " + Arrays.toString(
                    GameTest.hud((Presentation) ShadowDialog.getLatestDialog())));
        }
    }
}
