package com.telvenia.nsmbw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.hardware.display.DisplayManager;
import android.view.Display;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part, for the tests and the start: what the package installer, the device and the
 * system do for the app. */
final class Host {
    private Host() {
    }

    /** The installer's native library folder holds stubs' tools; the phone has 16 GB free. */
    static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/bin").getAbsolutePath();
        ShadowStatFs.registerStats(new File("/"), 4 << 20, 4 << 20, 4 << 20);
        return app;
    }

    /** A second built-in screen, as on a dual-screen phone; returns its display id. */
    static int secondScreen() {
        int id = ShadowDisplayManager.addDisplay("w400dp-h300dp", Display.TYPE_INTERNAL);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        return id;
    }

    static List<Uri> uris(List<File> files) {
        List<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        return uris;
    }

    /** Starts BuildService as the system does for the intent that BuildService.start sent. */
    static void startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BuildService.class, intent).create().startCommand(0, 1);
    }

    /** A whole run: started, served, and waited for. */
    static BuildService.Status run(List<Uri> images, boolean build) {
        BuildService.start(RuntimeEnvironment.getApplication(), images, build);
        startService();
        await(() -> !BuildService.status().running);
        return BuildService.status();
    }

    /** Waits for a condition, spinning so that a cancel lands at once. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 600_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.onSpinWait();
        }
    }
}
