/*
 * Drives CompanionPresentation, the panel shown on a second display. The test feeds it HUD arrays
 * through update, then lays out and draws its view at 1000×800 so that taps land on drawn areas.
 * Its private fields fighterIndex and controlsTab are read by reflection to see which fighter and
 * which tab are shown. The second test builds displays with ShadowDisplayManager to check which
 * ones Screens.external and Screens.builtInSecond pick.
 */
package com.telvenia.nsmbw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    private final Application app = Host.prepare();
    private View view;

    /**
     * Each update is followed by a layout and a draw, because the tap positions below are in the
     * 1000×800 frame.
     */
    private void update(CompanionPresentation companion, int... hud) {
        companion.update(hud);
        view.layout(0, 0, 1000, 800);
        view.draw(new Canvas(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888)));
    }

    private Object field(String name) throws Exception {
        Field field = view.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    private void tap(float x, float y) {
        // A single ACTION_UP at (x, y) with time 0 stands for a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void followsTheMatchAndTheTaps() throws Exception {
        int second = Host.secondScreen();
        CompanionPresentation companion = new CompanionPresentation(app,
                app.getSystemService(DisplayManager.class).getDisplay(second));
        companion.show();
        view = ((ViewGroup) companion.findViewById(android.R.id.content)).getChildAt(0);
        // The expected pick for the match below, where the human on port 1 has kind 0x02.
        int link = BrawlData.indexOfKind(0x02);
        // a CPU on port 0, humans on ports 2 and 1: the lowest-port human is picked
        update(companion, -1, 60, 0, 0, 0x03, 3, 0, 0, 1, 2, 0x01, 3, 0, 0, 0, 1, 0x02, 3, 0, 0, 0);
        assertEquals(link, field("fighterIndex"));
        tap(950, 460);                                   // next fighter, by hand
        assertEquals(link + 1, field("fighterIndex"));
        // The same port-1 human now has kind 0x00, yet the index picked by hand is kept.
        update(companion, -1, 61, 0, 1, 0x00, 3, 0, 0, 0);
        assertEquals(link + 1, field("fighterIndex"));   // the hand pick stays
        tap(200, 200);                                   // the card picks its fighter
        assertEquals(BrawlData.indexOfKind(0x00), field("fighterIndex"));
        // An empty HUD ends the match and drops the hand pick, so the next match's human is
        // followed again.
        update(companion);                               // the match ends
        update(companion, -1, 0, 0, 0, 0x02, 3, 0, 0, 0);
        assertEquals(link, field("fighterIndex"));       // the next one is followed again

        tap(750, 390);                                   // Controls
        assertEquals(true, field("controlsTab"));
        tap(50, 460);                                    // arrows do nothing there
        assertEquals(link, field("fighterIndex"));
        tap(250, 390);                                   // Moves
        tap(50, 460);
        assertEquals(false, field("controlsTab"));
        // Back on Moves, the left arrow at (50, 460) steps one fighter back from link.
        assertEquals(link - 1, field("fighterIndex"));
    }

    @Test
    public void screensChooseTheRightDisplays() throws Exception {
        DisplayManager displays = app.getSystemService(DisplayManager.class);
        // This display is switched off and the next is only an overlay; neither is taken until the
        // debug file exists.
        int off = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL);
        shadowOf(displays.getDisplay(off)).setState(Display.STATE_OFF);
        int overlay = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_OVERLAY);
        assertEquals(null, Screens.external(app));
        // With debug-overlay-external in the app's external files folder, the overlay display is
        // accepted.
        new File(app.getExternalFilesDir(null), "debug-overlay-external").createNewFile();
        assertEquals(overlay, Screens.external(app).getDisplayId());

        int second = Host.secondScreen();
        // builtInSecond finds a built-in presentation display other than the one passed in. Asked
        // from the second screen itself, it finds none.
        assertEquals(second, Screens.builtInSecond(app, Display.DEFAULT_DISPLAY).getDisplayId());
        assertEquals(null, Screens.builtInSecond(app, second));
    }
}
