/*
 * Imports a disc image and then optionally builds the game, on a background thread inside a
 * foreground service, and publishes progress through one static Status object that the UI reads.
 * start() marks the status as running, packs the image URIs into the intent's ClipData with a read
 * grant, and starts the service. onStartCommand posts the ongoing notification, unpacks the URIs,
 * takes a wake lock and hands them to work(). work() runs importImage() when there are images and
 * then a DeviceBuilder when asked, records a result or an error, and posts a completion
 * notification before the service stops itself. cancel() sets a flag that the extract callback
 * checks, and it also stops any builder that has already been published.
 */
package com.telvenia.nsmbw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import com.telvenia.nsmbw.build.DeviceBuilder;
import com.telvenia.nsmbw.build.WiiDisc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Imports a disc image and builds the game in a foreground service.
 * A start while a run is going is ignored.
 */
public final class BuildService extends Service {
    private static final String CHANNEL = "build";
    /**
     * The ongoing progress notification uses this id, so each notifyProgress call replaces it in
     * place.
     */
    private static final int NOTIFICATION = 1;
    /**
     * The completion notification uses a separate id, so it stays after
     * stopForeground(STOP_FOREGROUND_REMOVE) removes the ongoing one.
     */
    private static final int DONE_NOTIFICATION = 2;

    /** Whether to build the game after importing. */
    static final String EXTRA_BUILD = "build";

    /** What the UI reads: the worker's own view, not a copy of it. */
    static final class Status {
        volatile boolean running;
        volatile String title = "";
        volatile String detail = "";
        /**
         * During import these hold megabytes shifted down from byte counts, and during the build
         * they hold the builder's own units; a total of 0 shows an indeterminate bar.
         */
        volatile long done;
        volatile long total;
        /**
         * step is 1-based because the listener adds 1 to the builder's number; steps of 0 hides
         * the "n/m" counter, as during import.
         */
        volatile int step;
        volatile int steps;
        volatile long startedAt;
        volatile String result;   // set when the last run finished
        volatile String error;    // set when the last run failed
        /**
         * Guarded by locking the list itself, so readers must synchronize on it too; log() keeps
         * it at no more than 200 lines.
         */
        final List<String> log = new ArrayList<>();
    }

    /**
     * A single static instance is shared by every run of the service and by the UI.
     */
    private static final Status STATUS = new Status();

    static Status status() {
        return STATUS;
    }

    /** The build in progress, so a cancellation can stop it. */
    private static volatile DeviceBuilder builder;
    /**
     * The extract callback and work() read this flag; work() resets it at the start of each run.
     */
    private static volatile boolean cancelled;

    static void cancel() {
        cancelled = true;
        // The builder is read once into a local, so the finally block in work() cannot set it to
        // null between the check and the call.
        DeviceBuilder b = builder;
        if (b != null) {
            b.cancel();
        }
    }

    private PowerManager.WakeLock wake;
    private NotificationManager notifications;

    /** Starts importing the given disc image parts, if any, and then
     * building if asked. */
    static void start(Context context, List<Uri> images, boolean alsoBuild) {
        Status status = STATUS;
        if (status.running) {
            return;
        }
        Intent intent = new Intent(context, BuildService.class)
                .putExtra(EXTRA_BUILD, alsoBuild);
        // With no images, no ClipData is attached and work() skips the import.
        if (!images.isEmpty()) {
            // The first URI seeds the ClipData and the rest are added as items, so the read grant
            // flag covers every part in a single intent.
            ClipData clip = ClipData.newRawUri("disc", images.get(0));
            for (int i = 1; i < images.size(); i++) {
                clip.addItem(new ClipData.Item(images.get(i)));
            }
            intent.setClipData(clip);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The run is marked as running before the service exists, so the UI sees it at once and
        // repeated start() calls return early; the previous outcome is cleared.
        status.running = true;
        status.error = null;
        status.result = null;
        context.startForegroundService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Building the game",
                        NotificationManager.IMPORTANCE_LOW));
        // A service started with startForegroundService must call startForeground promptly, so it
        // does so before any other setup; with a total of 0 the bar starts indeterminate.
        startForeground(NOTIFICATION, notification("Starting…", 0, 0),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);

        List<Uri> images = new ArrayList<>();
        // A null intent yields no images and no build.
        ClipData clip = intent != null ? intent.getClipData() : null;
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                images.add(clip.getItemAt(i).getUri());
            }
        }
        final boolean alsoBuild = intent != null
                && intent.getBooleanExtra(EXTRA_BUILD, false);

        PowerManager power = getSystemService(PowerManager.class);
        wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "brawl:build");
        // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms, so the system releases the lock even
        // if a run overruns; work() therefore checks isHeld before releasing it.
        wake.acquire(6 * 60 * 60 * 1000L);

        // onStartCommand runs on the main thread, so the long work goes to its own thread.
        new Thread(() -> work(images, alsoBuild), "build").start();
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    private void work(List<Uri> images, boolean alsoBuild) {
        cancelled = false;
        Status status = STATUS;
        status.running = true;
        status.startedAt = SystemClock.elapsedRealtime();
        synchronized (status.log) {
            status.log.clear();
        }

        String result = null;
        String error = null;
        try {
            if (!images.isEmpty()) {
                importImage(images);
                result = "The game is imported.";
            }
            // The build is skipped when a cancellation has already been flagged during the import.
            if (alsoBuild && !cancelled) {
                builder = new DeviceBuilder(this, new DeviceBuilder.Listener() {
                    @Override
                    public void step(int number, int total, String title) {
                        // Each new step clears the previous step's progress and forces a
                        // notification update, so the step change shows without waiting for the
                        // one-second throttle.
                        STATUS.step = number + 1;
                        STATUS.steps = total;
                        STATUS.title = title;
                        STATUS.total = 0;
                        STATUS.done = 0;
                        STATUS.detail = "";
                        notifyProgress(true);
                    }

                    @Override
                    public void progress(long done, long total, String detail) {
                        STATUS.done = done;
                        STATUS.total = total;
                        STATUS.detail = detail;
                        notifyProgress(false);
                    }

                    @Override
                    public void log(String line) {
                        synchronized (STATUS.log) {
                            STATUS.log.add(line);
                            // The oldest line is dropped when a 201st arrives, so the list never
                            // holds more than 200 lines.
                            if (STATUS.log.size() > 200) {
                                STATUS.log.remove(0);
                            }
                        }
                    }
                });
                // A cancel that came before the builder was published found none to stop.
                if (cancelled) {
                    builder.cancel();
                }
                // build() runs synchronously on this worker thread; cancel() reaches it through
                // the published builder field.
                builder.build(AppFiles.gameDir(this), DeviceBuilder.defaultJobs(this));
                // Integer division rounds down: 150,000 ms elapsed gives "2 min".
                long minutes = (SystemClock.elapsedRealtime() - status.startedAt) / 60000;
                result = "The game is built (" + minutes + " min). Tap Play.";
            }
        } catch (InterruptedException e) {
            error = "Stopped. Start the build again to carry on where it stopped.";
        } catch (Exception e) {
            // A cancellation can surface as any exception; the flag tells it apart. An exception
            // without a message still fails the run, under its class's name.
            error = cancelled
                    ? "Stopped. Start the build again to carry on where it stopped."
                    : e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // Cleared on every path, so a cancel() after the run ends finds no builder to stop.
            builder = null;
        }

        // result and error are written before running turns false, so a reader that sees running
        // as false also finds the outcome.
        status.result = result;
        status.error = error;
        status.running = false;
        if (wake.isHeld()) {
            wake.release();
        }
        // The ongoing notification is removed, and the outcome is then posted under
        // DONE_NOTIFICATION.
        stopForeground(STOP_FOREGROUND_REMOVE);
        notifications.notify(DONE_NOTIFICATION,
                new Notification.Builder(this, CHANNEL)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(error == null ? "Brawl Recompiled is ready"
                                : "The build stopped")
                        .setContentText(error != null ? error : result)
                        .setContentIntent(openLauncher())
                        .setAutoCancel(true)
                        .build());
        stopSelf();
    }

    private void importImage(List<Uri> images) throws IOException {
        Status status = STATUS;
        // steps = 0 makes notifyProgress show the title without an "n/m" counter.
        status.step = 0;
        status.steps = 0;
        status.title = "Read your disc";

        // Parts sort by name: the main file first, then .wbf0, .wbf1…
        List<String[]> parts = new ArrayList<>(); // { name, uri }
        for (Uri uri : images) {
            parts.add(new String[] { displayName(uri), uri.toString() });
        }
        // List.sort is stable, so parts that share an order value keep the order in which they
        // were picked.
        parts.sort(Comparator.comparingInt(part -> partOrder(part[0])));

        List<ParcelFileDescriptor> descriptors = new ArrayList<>();
        List<FileChannel> channels = new ArrayList<>();
        try {
            for (String[] part : parts) {
                ParcelFileDescriptor descriptor =
                        getContentResolver().openFileDescriptor(Uri.parse(part[1]), "r");
                if (descriptor == null) {
                    throw new IOException("cannot open " + part[0]);
                }
                descriptors.add(descriptor);
                // Closing the descriptors in the finally block releases the files that these
                // channels read.
                channels.add(new FileInputStream(descriptor.getFileDescriptor()).getChannel());
            }

            // The channels are passed in part order: the main file first, then the .wbfN parts.
            WiiDisc disc = new WiiDisc(WiiDisc.files(channels));
            String id = disc.gameId();
            // The game id, a NUL, then the revision as one char; ISO-8859-1 turns each char into
            // one byte, for revisions 0 to 255.
            String saved = id + "\0" + (char) disc.revision();
            String refusal = AppFiles.headerProblem(saved.getBytes(StandardCharsets.ISO_8859_1));
            if (refusal != null) {
                throw new IOException(refusal);
            }

            // Extract into a scratch directory and move it into place only once checked.
            File scratch = new File(AppFiles.dataDir(this), "game.importing");
            // Clears any scratch directory left over from an earlier import before checking space.
            DeviceBuilder.deleteRecursively(scratch);
            long space = new StatFs(AppFiles.dataDir(this).getPath()).getAvailableBytes();
            // The L suffix keeps the product in long: 8 × 1024³ = 8,589,934,592, which would
            // overflow an int.
            if (space < 8L * 1024 * 1024 * 1024) {
                throw new IOException("not enough free space: extracting the game"
                        + " needs about 8 GB free");
            }

            disc.extract(scratch, (done, total, detail) -> {
                // Shifting by 20 turns bytes into MB: 4,700,000,000 >> 20 = 4482.
                STATUS.done = done >> 20;
                STATUS.total = total >> 20;
                STATUS.detail = String.format(Locale.ROOT, "%d of %d MB",
                        STATUS.done, STATUS.total);
                notifyProgress(false);
                // Returning false tells extract to stop once a cancellation is flagged.
                return !cancelled;
            });

            String problem = AppFiles.gameProblem(scratch);
            if (problem != null) {
                // A failed check deletes the scratch copy, so an unchecked game never reaches the
                // game directory.
                DeviceBuilder.deleteRecursively(scratch);
                throw new IOException(problem);
            }
            File game = AppFiles.gameDir(this);
            // The old game is removed first so that renameTo has a free target.
            DeviceBuilder.deleteRecursively(game);
            if (!scratch.renameTo(game)) {
                throw new IOException("cannot move the extracted game into place");
            }
        } finally {
            // The descriptors are closed on success and on failure; errors from closing are
            // ignored.
            for (ParcelFileDescriptor descriptor : descriptors) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Split image parts in order: the main file, then main.wbf0, main.wbf1… */
    private static int partOrder(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        int dot = lower.lastIndexOf('.');
        String extension = dot >= 0 ? lower.substring(dot + 1) : "";
        if (extension.startsWith("wbf") && extension.length() == 4
                && Character.isDigit(extension.charAt(3))) {
            // "game.wbf0" gives 1 and "game.wbf3" gives 4; "game.wbfs" fails the digit test and
            // gives 0, like the main file, which therefore sorts first.
            return 1 + (extension.charAt(3) - '0');
        }
        return 0;
    }

    private String displayName(Uri uri) {
        // Only DISPLAY_NAME is queried, and try-with-resources closes the cursor; a provider that
        // throws falls through to the fallback below.
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // falls back to the URI's last segment
        }
        // Falls back to the URI's last path segment, or to "" when it has none.
        return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "";
    }

    /** The notification updates at most once a second unless forced. */
    private long lastNotify;

    private void notifyProgress(boolean force) {
        long now = SystemClock.elapsedRealtime();
        // Unforced updates closer than 1000 ms to the last one are dropped; step changes pass
        // force.
        if (!force && now - lastNotify < 1000) {
            return;
        }
        lastNotify = now;
        Status status = STATUS;
        // Step 2 of 5 titled "Link" with detail "3 of 9 MB" reads "2/5 Link: 3 of 9 MB"; with
        // steps at 0 it reads "Link: 3 of 9 MB".
        String text = status.steps > 0
                ? status.step + "/" + status.steps + " " + status.title
                        + (status.detail.isEmpty() ? "" : ": " + status.detail)
                : status.title + (status.detail.isEmpty() ? "" : ": " + status.detail);
        notifications.notify(NOTIFICATION,
                notification(text, status.done, status.total));
    }

    private Notification notification(String text, long done, long total) {
        Notification.Builder builder =
                new Notification.Builder(this, CHANNEL)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle("Building Brawl Recompiled")
                        .setContentText(text)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(openLauncher());
        if (total > 0) {
            // The bar is scaled to 1000: done 300 of total 1200 gives 250.
            builder.setProgress(1000, (int) (done * 1000 / total), false);
        } else {
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }

    private PendingIntent openLauncher() {
        // Both notifications share request code 0, so FLAG_UPDATE_CURRENT reuses one
        // PendingIntent; CLEAR_TOP brings an existing launcher forward to show the start menu.
        return PendingIntent.getActivity(this, 0,
                new Intent(this, LauncherActivity.class)
                        .putExtra("showStartMenu", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        return null;
    }
}
