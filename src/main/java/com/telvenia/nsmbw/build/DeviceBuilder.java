/*
 * Builds a native game library on the phone from a game dump by running bundled tools as child
 * processes, with all working state kept under filesDir/builder. build unpacks the kit and
 * translator archives, reads the kit's recipe.json, and wipes stale work products when the compile
 * stamp or dump changes. It then either reuses the objects listed in obj/units.txt or calls
 * compileGame, which links modules, runs three translator passes and compiles the sources in
 * parallel with clang. Finally it links everything with lld into a temporary file and renames it
 * into game-lib next to a kit stamp. The static helpers read the same files and stamps, so callers
 * can tell whether a build is needed, and cancel works by setting a flag that step, run and the
 * compile tasks check, and by killing every running process.
 */
package com.telvenia.nsmbw.build;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceBuilder {
    /**
     * The index passed to step() selects a title here: build uses 0, 4 and 5 and compileGame uses
     * 1 to 3, so reordering this array changes which title each phase reports.
     */
    public static final String[] STEPS = {
            "Unpack the build tools", "Link the game's modules", "Translate the game's code",
            "Compile (the long part)", "Link the game", "Finish"
    };

    /**
     * The build thread makes most calls, but progress and log are also called from the compile
     * pool threads; logLine serializes log, while progress has no lock of its own.
     */
    public interface Listener {
        void step(int index, int total, String title);

        void progress(long done, long total, String summary);

        void log(String line);
    }

    private final Context context;
    private final Listener listener;
    private final File base;
    private final File kit;
    private final File translator;
    private final File objects;
    private final File log;
    /**
     * Guarded by its own monitor: run adds a process right after starting it and removes it once
     * its output ends, and cancel, from any thread, kills whatever is listed.
     */
    private final List<Process> running = new ArrayList<>();
    /**
     * Volatile so pool threads and run see cancel(); nothing ever resets it, so a cancelled
     * instance cannot be reused.
     */
    private volatile boolean cancelled;

    /**
     * Every path hangs off filesDir/builder; linkOnly and logFile rebuild the same paths on their
     * own, so any change here must be made there too.
     */
    public DeviceBuilder(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.base = new File(this.context.getFilesDir(), "builder");
        this.kit = new File(base, "kit");
        this.translator = new File(base, "translator");
        this.objects = new File(base, "obj");
        this.log = new File(base, "build.log");
    }

    /** True when the build tools ship with the app and the game library
     * is not already bundled in it. */
    public static boolean available(Context context) {
        // libclang.so in the native library directory marks the tools as present, while a
        // libmain.so there means the library is already prebuilt.
        String nativeDir = context.getApplicationInfo().nativeLibraryDir;
        return new File(nativeDir, "libclang.so").isFile()
                && !new File(nativeDir, "libmain.so").isFile();
    }

    public static File library(Context context) {
        return new File(context.getFilesDir(), "game-lib/libmain.so");
    }

    /** The built library if it matches the kit already applied, else null. */
    public static File builtLibrary(Context context) {
        // The stamp is written by build only after the library is in place, so an app update that
        // ships a different kit.stamp makes this return null; a failure to read either stamp also
        // yields null.
        File lib = library(context);
        File stamp = new File(lib.getParentFile(), "stamp");
        try {
            return lib.isFile() && stamp.isFile()
                    && read(stamp).equals(kitStamp(context)) ? lib : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** True when everything but the linking survives from an interrupted
     * build: the converted game code, under the compile-stamp captured when
     * that code was made. */
    public static boolean linkOnly(Context context) {
        // Mirrors what build checks before skipping compilation: units.txt must exist and
        // work.stamp must begin with the current compile stamp followed by "|"; the dump-length
        // part after the bar is not checked here because no dump is given.
        File builder = new File(context.getFilesDir(), "builder");
        try {
            File workStamp = new File(builder, "work.stamp");
            return library(context).isFile()
                    && new File(builder, "obj/units.txt").isFile()
                    && workStamp.isFile()
                    && read(workStamp).startsWith(compileStamp(context) + "|");
        } catch (IOException e) {
            return false;
        }
    }

    public static File logFile(Context context) {
        return new File(new File(context.getFilesDir(), "builder"), "build.log");
    }

    /** What the converter and source tree must be to match the pinned kit. */
    static String compileStamp(Context ctx) throws IOException {
        try (InputStream in = ctx.getAssets().open("builder/compile.stamp")) {
            return new String(readAll(in), StandardCharsets.UTF_8).trim();
        } catch (FileNotFoundException oldApk) {
            // Without a separate compile stamp, the kit's stamp stands for it.
            return kitStamp(ctx);
        }
    }

    static String kitStamp(Context ctx) throws IOException {
        try (InputStream in = ctx.getAssets().open("builder/kit.stamp")) {
            return new String(readAll(in), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * Example with 8 GB reported: (8 - 3) * 2 / 3 = 3 jobs, capped by the core count; below 4 GB
     * the product is zero or negative and the floor of 1 applies. The shift truncates, so 7.8 GB
     * counts as 7.
     */
    public static int defaultJobs(Context context) {
        // Two jobs for every three gigabytes of RAM beyond the first three,
        // at least one and at most one per core.
        ActivityManager am = context.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memory);
        int byRam = (int) Math.max(1L, ((memory.totalMem >> 30) - 3L) * 2L / 3L);
        return Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), byRam));
    }

    public void cancel() {
        // The flag is set before the processes are killed, so run, waking from waitFor, reports a
        // cancellation rather than a failed exit code.
        cancelled = true;
        synchronized (running) {
            for (Process process : running) {
                process.destroyForcibly();
            }
        }
    }

    /** Runs the whole pipeline; returns and installs the built library.
     * Resumable: an interrupted build continues where it stopped, keeping the
     * objects and generated code of what was already done. */
    public File build(File dump, int jobs) throws IOException, InterruptedException {
        mkdirs(base);
        // Opening without append truncates the previous build's log; every later line goes through
        // logLine in append mode.
        try (PrintWriter out = new PrintWriter(new FileOutputStream(log, false))) {
            out.println("Brawl Recompiled on-device build, " + jobs + " jobs, " + new Date());
        }
        String stamp = kitStamp(context);
        // 3L << 30 is 3,221,225,472 bytes; the check comes after the log header so a refusal is
        // still logged with its job count.
        if (new StatFs(context.getFilesDir().getPath()).getAvailableBytes()
                < 3L << 30) {
            throw new IOException("not enough free space: the build needs about 3 GB free on the phone");
        }

        step(0);
        unpack("builder/kit.zip", kit, stamp);
        // The translator carries its own stamp, separate from the kit's.
        unpack("builder/translator.zip", translator,
                read(context.getAssets(), "builder/translator.stamp"));

        JSONObject recipe;
        try {
            recipe = new JSONObject(read(new File(kit, "recipe.json")));
        } catch (JSONException e) {
            throw new IOException("the kit's recipe.json is broken: " + e.getMessage(), e);
        }

        // Work products are valid only with the inputs they were made from:
        // a different dump or a different converter must never link.
        File workStamp = new File(base, "work.stamp");
        // For example "<compile stamp>|<bytes>": the main.dol length tells dumps apart, and a
        // missing main.dol gives length 0.
        String work = compileStamp(context) + "|" + new File(dump, "sys/main.dol").length();
        File generated = new File(kit, "wc/generated");
        File game = new File(kit, "game");
        if (!workStamp.isFile() || !read(workStamp).equals(work)) {
            deleteRecursively(generated);
            deleteRecursively(objects);
            // The new stamp is written before any work starts, so everything made from here on
            // belongs to it even if the build is interrupted.
            write(workStamp, work);
        }
        File unitsList = new File(objects, "units.txt");
        // A non-null result means every object of a former build still exists, so translation and
        // compilation are both skipped.
        List<String[]> units = keptUnits(unitsList);

        if (units != null) {
            // The converted code survives from an interrupted build: the
            // expensive translation is not redone just because linking failed.
            logLine("the game's compiled code is kept from the last build: linking only");
        } else {
            units = compileGame(dump, recipe, generated, game, jobs);
            // units.txt is written only after compile returns without error, so its presence means
            // every listed object was produced; each line holds the kind and the object file name,
            // which keptUnits turns back into objects/kind/name.
            StringBuilder known = new StringBuilder();
            for (String[] unit : units) {
                known.append(unit[0]).append('\t').append(new File(unit[2]).getName()).append('\n');
            }
            write(unitsList, known.toString());
        }

        step(4);
        // Linking into a temporary name means a failed or cancelled link never touches the
        // installed library.
        File out = new File(base, "libmain.so.tmp");
        out.delete();
        List<String> command = new ArrayList<>(Arrays.asList(
                tool("liblld.so"), "-flavor", "gnu", "--threads=" + jobs, "--strip-all"));
        // The recipe's link arguments are copied in order, with three placeholders expanded and
        // any other entry taken after @KIT@ substitution.
        for (String arg : strings(recipe, "link")) {
            switch (arg) {
                case "@OUT@" -> command.add(out.getPath());
                case "@SHARDS@" -> {
                    // The shards are linked as a lazy archive: only the members
                    // that are needed go into the library.
                    command.add("--start-lib");
                    for (String[] unit : units) {
                        if (unit[0].equals("shard")) {
                            command.add(unit[2]);
                        }
                    }
                    command.add("--end-lib");
                }
                case "@GAME_OBJECTS@" -> {
                    // Every unit that is not a shard (product, runtime and asm objects) is linked
                    // unconditionally.
                    for (String[] unit : units) {
                        if (!unit[0].equals("shard")) {
                            command.add(unit[2]);
                        }
                    }
                }
                default -> command.add(kitPaths(arg));
            }
        }
        run(command, base, null, "lld");

        step(5);
        File library = library(context);
        mkdirs(library.getParentFile());
        // renameTo's behaviour with an existing target depends on the platform, so the old library
        // is removed first.
        library.delete();
        if (!out.renameTo(library)) {
            throw new IOException("cannot move the library into place");
        }
        // Written only after the rename succeeds, so builtLibrary never accepts a library whose
        // build did not finish.
        write(new File(library.getParentFile(), "stamp"), stamp);
        // The generated code and the linked modules are not needed once the
        // library is in place.
        deleteRecursively(generated);
        deleteRecursively(game);
        logLine("done: " + library + " (" + (library.length() >> 20) + " MB)");
        return library;
    }

    /** Module linking, translation and the compile step. Returns the units
     * to link. */
    private List<String[]> compileGame(File dump, JSONObject recipe, File generated,
                                       File game, int jobs) throws IOException, InterruptedException {
        step(1);
        // The output goes to kit/game, which build deletes after a successful link.
        BrawlModules.build(new File(dump, "files/module"), new File(dump, "sys/main.dol"),
                new File(kit, "wc/projects/brawl/gecko/codehandler.bin"), game);
        logLine("modules linked");

        step(2);
        // The marker keeps the three translator passes from running again after an interrupted
        // compile; it disappears whenever generated is wiped, either on a stamp change or after a
        // finished build.
        File doneMarker = new File(generated, ".done");
        if (!doneMarker.isFile()) {
            File wc = new File(kit, "wc");
            // The passes run with kit/wc as working directory, so their relative paths resolve
            // there, and their order matters: emit-build-shards reads the metadata and function
            // files the first pass writes. Translation uses every core, whatever jobs is.
            translate(wc, "translate-recursive", "0x8000403C",
                    "--project", "projects/brawl/recomp.yml",
                    "--outdir", "generated/functions",
                    "--output-metadata", "generated/base_translation_output.json",
                    "--production-source-bundle", "generated/base_translation_sources.bin",
                    "--no-function-files", "--no-state-free-abi",
                    "--data-in-text", "projects/brawl/resident_data_ranges.txt",
                    "--prune-stale",
                    "--threads", String.valueOf(Runtime.getRuntime().availableProcessors()));
            translate(wc, "generate-data-init", "--project", "projects/brawl/recomp.yml");
            translate(wc, "emit-build-shards", "--project", "projects/brawl/recomp.yml",
                    "--base-metadata", "generated/base_translation_output.json",
                    "--base-functions-dir", "generated/functions",
                    "--native-source-dir", "runtime/src",
                    "--out", "generated/build_shards", "--base-shards", "600");
            // The whole-program source bundle is not needed once the per-shard
            // outputs exist; those are what compiles and links.
            new File(generated, "base_translation_sources.bin").delete();
            // Written last, so a failure in any pass reruns all three next time.
            write(doneMarker, "ok");
        }

        step(3);
        // Units are ordered shards, products, runtime sources, then assembly, and the link keeps
        // that order within each placeholder.
        List<String[]> units = new ArrayList<>();
        addUnits(units, recipe, "shard", generated);
        addUnits(units, recipe, "product", generated);
        for (String source : strings(recipe, "runtime_sources")) {
            units.add(unit("runtime", new File(generated, source)));
        }
        for (String source : strings(recipe, "asm_sources")) {
            units.add(unit("asm", new File(generated, source)));
        }
        compile(recipe, units, jobs);
        return units;
    }

    /** The compile units recorded by a previous, interrupted build, when every
     * one of their objects survives; null otherwise. */
    private List<String[]> keptUnits(File unitsList) throws IOException {
        // Any doubt about the record (no file, a line without a kind, a missing object, or no
        // lines at all) returns null, which sends build through compileGame; compile there still
        // skips objects that exist.
        if (!unitsList.isFile()) {
            return null;
        }
        List<String[]> units = new ArrayList<>();
        for (String line : read(unitsList).split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            int tab = line.indexOf('\t');
            if (tab <= 0) {
                return null;
            }
            File object = new File(new File(objects, line.substring(0, tab)),
                    line.substring(tab + 1));
            if (!object.isFile()) {
                return null;
            }
            // The source slot is left empty because kept units are only linked, never compiled.
            units.add(new String[] {line.substring(0, tab), "", object.getPath()});
        }
        return units.isEmpty() ? null : units;
    }

    /**
     * The command is the host binary from the native library directory, then the translator
     * directory and its entry assembly; run points LD_LIBRARY_PATH at the translator directory for
     * this tool only.
     */
    private void translate(File wc, String... arguments) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(tool("libdotnethost.so"));
        command.add(translator.getPath());
        command.add("Translator.Cli.dll");
        command.addAll(Arrays.asList(arguments));
        run(command, wc, translator.getPath(), "translator");
    }

    /**
     * recipe.shard_dirs[kind] lists directories relative to generated; each must hold at least one
     * .cpp file, or the translator is taken to have failed.
     */
    private void addUnits(List<String[]> units, JSONObject recipe, String kind, File generated)
            throws IOException {
        try {
            JSONArray dirs = recipe.getJSONObject("shard_dirs").getJSONArray(kind);
            for (int i = 0; i < dirs.length(); i++) {
                File dir = new File(generated, dirs.getString(i));
                File[] files = dir.listFiles((d, name) -> name.endsWith(".cpp"));
                if (files == null || files.length == 0) {
                    throw new IOException("the translator made no " + dir.getName());
                }
                // Sorting by path gives the same unit order, and so the same link order, on every
                // run, whatever order listFiles returns.
                Arrays.sort(files);
                for (File file : files) {
                    units.add(unit(kind, file));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Layout used throughout: [kind, source path, object path], with the object at
     * objects/kind/<source name>.o, e.g. shard_12.cpp becomes obj/shard/shard_12.cpp.o.
     */
    private String[] unit(String kind, File source) {
        File object = new File(new File(objects, kind), source.getName() + ".o");
        return new String[] {kind, source.getPath(), object.getPath()};
    }

    private void compile(JSONObject recipe, List<String[]> units, int jobs)
            throws IOException, InterruptedException {
        AtomicInteger done = new AtomicInteger();
        // A resumed or re-run build keeps what already compiled.
        List<String[]> pending = new ArrayList<>();
        // An object that exists counts as compiled, because objects only get their final name
        // after clang succeeds.
        for (String[] unit : units) {
            if (new File(unit[2]).isFile()) {
                done.incrementAndGet();
            } else {
                pending.add(unit);
            }
        }
        int total = units.size();
        listener.progress(done.get(), total, done.get() + " of " + total + " files");
        // Each task runs one clang process, so jobs bounds the number of compilers running at
        // once.
        ExecutorService pool = Executors.newFixedThreadPool(jobs);
        try {
            List<Future<Void>> tasks = new ArrayList<>();
            for (String[] unit : pending) {
                tasks.add(pool.submit(() -> {
                    if (cancelled) {
                        throw new InterruptedException();
                    }
                    File object = new File(unit[2]);
                    mkdirs(object.getParentFile());
                    // The object gets its final name only once clang succeeded, so a
                    // half-written object is never taken as done on the next run.
                    File partial = new File(unit[2] + ".tmp");
                    List<String> command = new ArrayList<>();
                    command.add(tool("libclang.so"));
                    // Assembly sources are not compiled in C++ driver mode.
                    if (!unit[0].equals("asm")) {
                        command.add("--driver-mode=g++");
                    }
                    // Flags come from recipe.compile[kind], so each kind (shard, product, runtime,
                    // asm) can have its own list.
                    for (String argument : strings(recipe.getJSONObject("compile"), unit[0])) {
                        command.add(kitPaths(argument));
                    }
                    command.addAll(Arrays.asList(
                            "-resource-dir", new File(kit, "ndk/lib/clang/18").getPath(),
                            "-c", unit[1], "-o", partial.getPath()));
                    run(command, base, null, "clang " + new File(unit[1]).getName());
                    if (!partial.renameTo(object)) {
                        throw new IOException("cannot write " + object);
                    }
                    int now = done.incrementAndGet();
                    listener.progress(now, total, now + " of " + total + " files");
                    return null;
                }));
            }
            // Results are collected in submission order; the first failure found calls cancel(),
            // which kills the other compilers and makes waiting tasks throw, and the builder stays
            // cancelled.
            for (Future<Void> task : tasks) {
                try {
                    task.get();
                } catch (ExecutionException e) {
                    cancel();
                    Throwable cause = e.getCause();
                    if (cause instanceof IOException io) {
                        throw io;
                    }
                    if (cause instanceof InterruptedException ie) {
                        throw ie;
                    }
                    throw new IOException(cause);
                }
            }
        } finally {
            // shutdownNow also interrupts tasks still queued or running when an exception leaves
            // the loop.
            pool.shutdownNow();
        }
    }

    private String tool(String name) {
        return new File(context.getApplicationInfo().nativeLibraryDir, name).getPath();
    }

    private String kitPaths(String value) {
        // Replaces every occurrence, so one argument may hold several kit paths.
        return value.replace("@KIT@", kit.getPath());
    }

    private void run(List<String> command, File directory, String libPath, String title)
            throws IOException, InterruptedException {
        if (cancelled) {
            throw new InterruptedException();
        }
        // Standard error is merged into standard output so one reader drains both and the child
        // never blocks on an unread pipe.
        ProcessBuilder builder = new ProcessBuilder(command).directory(directory)
                .redirectErrorStream(true);
        Map<String, String> env = builder.environment();
        // The tools get the app's cache as TMPDIR and the builder directory as HOME.
        env.put("TMPDIR", context.getCacheDir().getPath());
        env.put("HOME", base.getPath());
        env.put("DOTNET_SYSTEM_GLOBALIZATION_INVARIANT", "1");
        env.put("DOTNET_CLI_TELEMETRY_OPTOUT", "1");
        if (libPath != null) {
            env.put("LD_LIBRARY_PATH", libPath);
        }
        Process process = builder.start();
        synchronized (running) {
            running.add(process);
        }
        List<String> tail = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Every line is logged, but only the last 12 are kept for the error message.
            while ((line = reader.readLine()) != null) {
                logLine(line);
                tail.add(line);
                if (tail.size() > 12) {
                    tail.remove(0);
                }
            }
        } finally {
            synchronized (running) {
                running.remove(process);
            }
        }
        // Waiting only after the output reaches end of stream; the cancelled check that follows
        // turns the exit of a killed process into an InterruptedException.
        int code = process.waitFor();
        if (cancelled) {
            throw new InterruptedException();
        }
        if (code != 0) {
            throw new IOException(title + " failed (exit " + code + ")"
                    + (tail.isEmpty() ? "" : ":\n" + String.join("\n", tail)));
        }
    }

    /**
     * Example: index 3 logs "== 4/6 Compile (the long part)"; checking the flag here stops a
     * cancelled build between phases.
     */
    private void step(int index) throws InterruptedException {
        if (cancelled) {
            throw new InterruptedException();
        }
        logLine("== " + (index + 1) + "/" + STEPS.length + " " + STEPS[index]);
        listener.step(index, STEPS.length, STEPS[index]);
    }

    /**
     * Synchronized because compile threads log through run; the file is reopened in append mode
     * for each line, and write errors are dropped so that logging never stops a build.
     */
    private synchronized void logLine(String line) {
        listener.log(line);
        try (PrintWriter out = new PrintWriter(new FileOutputStream(log, true))) {
            out.println(line);
        } catch (IOException ignored) {
        }
    }

    private void unpack(String asset, File directory, String stamp) throws IOException {
        File marker = new File(directory, ".stamp");
        // A matching marker means the archive was fully extracted before, since the marker is
        // written only after the last entry.
        if (marker.isFile() && read(marker).equals(stamp)) {
            return;
        }
        deleteRecursively(directory);
        mkdirs(directory);
        // Each entry's canonical path must start with this prefix, so entries that resolve outside
        // the directory stop the extraction.
        String root = directory.getCanonicalPath() + File.separator;
        int files = 0;
        try (ZipInputStream in = new ZipInputStream(
                new BufferedInputStream(context.getAssets().open(asset), 1 << 16))) {
            ZipEntry entry;
            byte[] buffer = new byte[1 << 16];
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(directory, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("bad path in " + asset);
                }
                if (entry.isDirectory()) {
                    mkdirs(target);
                } else {
                    mkdirs(target.getParentFile());
                    try (OutputStream out = new FileOutputStream(target)) {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                    files++;
                    // Progress with totals 0 and 0 reports a count without a known end, e.g.
                    // "kit.zip: 400 files".
                    if (files % 200 == 0) {
                        listener.progress(0, 0,
                                asset.substring(asset.lastIndexOf('/') + 1) + ": " + files + " files");
                    }
                }
            }
        }
        write(marker, stamp);
    }

    /**
     * Missing or mistyped recipe entries become an IOException naming recipe.json, so callers
     * handle one exception type.
     */
    private static List<String> strings(JSONObject object, String name) throws IOException {
        try {
            JSONArray array = object.getJSONArray(name);
            List<String> result = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
            return result;
        } catch (JSONException e) {
            throw new IOException("recipe.json: " + e.getMessage(), e);
        }
    }

    static String read(File file) throws IOException {
        // Trimming lets stamps written without a newline compare equal to files or assets that end
        // with one.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    static String read(AssetManager assets, String name) throws IOException {
        try (InputStream in = assets.open(name)) {
            return new String(readAll(in), StandardCharsets.UTF_8).trim();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Stops at a read of zero or less; for an InputStream a zero-length read only happens at
        // end of stream when the buffer is non-empty.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void write(File file, String text) throws IOException {
        mkdirs(file.getParentFile());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void mkdirs(File directory) throws IOException {
        WiiDisc.mkdirs(directory);
    }

    public static void deleteRecursively(File file) {
        // A symbolic link is deleted itself, never followed, so its target's contents survive; a
        // missing file is ignored because delete just returns false.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }
}
