package com.telvenia.nsmbw;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import java.io.File;

/**
 * Screen discovery and placement.
 *
 * Every display other than the default one whose type is TYPE_EXTERNAL or TYPE_WIFI
 * is treated as the external screen; whether overlays count as external is decided
 * in a single place ({@link #overlayCountsAsExternal}).
 *
 * The display type is read reflectively and defensively: an unknown display type
 * means "internal" — the safe default.
 */
final class Screens {

    private static final String TAG = "NSMBW";

    // android.view.Display type constants
    private static final int TYPE_INTERNAL = 1;
    private static final int TYPE_EXTERNAL = 2;
    private static final int TYPE_WIFI = 3;
    private static final int TYPE_OVERLAY = 4;

    private Screens() {
    }

    /** The type of a display, or -1 when it cannot be read (unknown => treated as internal). */
    static int type(Display display) {
        try {
            // getType is read reflectively, and its boxed result is unboxed to int; any failure
            // below yields -1.
            return (int) Display.class.getMethod("getType").invoke(display);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            Log.w(TAG, "cannot read the type of display " + display.getDisplayId(), ex);
            // -1 matches no case in isExternal or TYPE_INTERNAL in builtInSecond, so an unreadable
            // display is never chosen.
            return -1;
        }
    }

    /**
     * Whether an overlay display is treated as the external screen.
     * Controlled by the marker file {@code debug-overlay-external} in the app's external files directory.
     */
    private static boolean overlayCountsAsExternal(Context context) {
        File external = context.getExternalFilesDir(null);
        // With no external files directory, overlays are not treated as external.
        return external != null && new File(external, "debug-overlay-external").isFile();
    }

    /** Whether the display goes to the game. */
    static boolean isExternal(Context context, Display display) {
        // The default display is never the game's screen, whatever type it reports.
        if (display.getDisplayId() == Display.DEFAULT_DISPLAY) {
            return false;
        }
        switch (type(display)) {
            case TYPE_EXTERNAL:
            case TYPE_WIFI:
                return true;
            case TYPE_OVERLAY:
                return overlayCountsAsExternal(context);
            default:
                return false; // internal, unknown, and future display types
        }
    }

    /**
     * The external display to start the game on, or {@code null}.
     */
    static Display external(Context context) {
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        // Without a DisplayManager there is no external screen, so startGame uses the current
        // screen.
        if (displayManager == null) {
            return null;
        }
        // Displays that are switched off are skipped.
        for (Display display : displayManager.getDisplays()) {
            // The first display in getDisplays order that is not off and is external wins; later
            // ones are ignored.
            if (display.getState() != Display.STATE_OFF && isExternal(context, display)) {
                return display;
            }
        }
        return null;
    }

    /**
     * A further internal screen from the presentation category, other than the given display, or {@code null}.
     */
    static Display builtInSecond(Context context, int exceptDisplayId) {
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        if (displayManager == null) {
            return null;
        }
        for (Display display : displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            // Only displays that report TYPE_INTERNAL qualify; unknown types are excluded.
            if (display.getDisplayId() != exceptDisplayId && type(display) == TYPE_INTERNAL) {
                return display;
            }
        }
        return null;
    }

    /**
     * Starts the game on the external display or, if there is none, on the current screen.
     * If starting on the external display fails, the game starts on the current screen.
     */
    static void startGame(Activity from) {
        Intent intent = new Intent(from, GameActivity.class);
        Display external = external(from);
        if (external == null) {
            from.startActivity(intent);
            return;
        }
        try {
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchDisplayId(external.getDisplayId());
            // addFlags mutates intent itself, so the flag also stays on it if this launch throws.
            from.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options.toBundle());
            Log.i(TAG, "game started on external display " + external.getDisplayId());
        } catch (RuntimeException ex) {
            Log.w(TAG, "cannot start on display " + external.getDisplayId() + "; using this screen", ex);
            // A fresh Intent is used because addFlags changed the first one in place; without
            // NEW_TASK the game opens in this task on this screen.
            from.startActivity(new Intent(from, GameActivity.class));
        }
    }
}
