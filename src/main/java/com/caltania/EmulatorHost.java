package com.caltania;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.caltania.container.Container;
import com.caltania.container.ContainerManager;
import com.caltania.core.AppUtils;
import com.caltania.core.FileUtils;
import com.caltania.core.GPUHelper;
import com.caltania.core.ProcessHelper;
import com.caltania.core.TarCompressorUtils;
import com.caltania.core.WineInfo;
import com.caltania.xenvironment.RootFS;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Runs Caltania's internal emulation (Wine/Box64, shipped inside this APK)
 * so Windows games launch under our own banner.
 *
 * Profiles ({@link #PROFILE_PERFORMANCE} / {@link #PROFILE_BALANCED} /
 * {@link #PROFILE_COMPATIBLE}) choose the driver/D3D translator/Box64 preset;
 * Turnip is used only when the real chip is Adreno, vortek otherwise.
 * On top of that the user can override single parameters themselves (resolution
 * and the individual components); those are applied after the profile.
 */
public final class EmulatorHost {
    private EmulatorHost() {}

    public static final String CONTAINER_NAME = "MiroGames";

    /**
     * All callbacks are posted through this handler, so they always run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static boolean isSystemReady(final Context ctx) {
        final RootFS fs = RootFS.find(ctx);
        // The version 23 must match the value written by createRFSVersionFile in installSystem;
        // raising one without the other leaves isSystemReady always false or true after a stale
        // install.
        return fs.isValid() && fs.getVersion() >= 23;
    }

    /**
     * Installs the bundled service system. Runs in background and reports
     * progress on the UI thread.
     */
    public static void installSystem(final Context ctx, final InstallCallback callback) {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(new Runnable() {
            @Override public void run() {
                try {
                    final RootFS fs = RootFS.find(ctx);
                    final File rootDir = fs.getRootDir();
                    // Wipes first, before extraction, so files from an earlier payload cannot
                    // survive next to the new ones.
                    clearRootDir(rootDir);

                    final long total = TarCompressorUtils.getContentLength(
                            TarCompressorUtils.Type.ZSTD, ctx, "rootfs.tzst", rootDir);
                    final AtomicLong done = new AtomicLong();

                    boolean ok = TarCompressorUtils.extract(
                            TarCompressorUtils.Type.ZSTD, ctx, "rootfs.tzst", rootDir,
                            new TarCompressorUtils.OnExtractFileListener() {
                                @Override
                                public File onExtractFile(File destination, long size) {
                                    // Directories and empty entries report size 0 and are skipped;
                                    // the total check avoids dividing by zero when the archive
                                    // length is unknown.
                                    if (size > 0 && total > 0) {
                                        long soFar = done.addAndGet(size);
                                        // Integer percent truncates, e.g. 150 of 200 MB done gives
                                        // 75, and 199.9 MB gives 99; 100 is only reached when the
                                        // last bytes land.
                                        postProgress(callback, (int) (soFar * 100 / total),
                                                "Preparando el emulador...");
                                    }
                                    // Returning the same destination extracts each entry to its
                                    // own path unchanged.
                                    return destination;
                                }
                            });

                    if (ok) {
                        // The version file is written only after a successful extraction, so an
                        // interrupted or failed install keeps isSystemReady false and the install
                        // runs again.
                        fs.createRFSVersionFile(23);
                        // Runs only after the new version file exists, so containers are re-marked
                        // against the fresh system.
                        markContainersForUpdate(ctx);
                        postResult(callback, true, null);
                    } else {
                        postResult(callback, false, "No se pudo instalar el sistema del emulador.");
                    }
                } catch (Throwable e) {
                    // A throwable without a message is reported as the text "null".
                    postResult(callback, false, String.valueOf(e.getMessage()));
                }
            }
        });
        // The task already queued still runs; the thread ends after it.
        worker.shutdown();
    }

    /**
     * Returns the dedicated container, creating it with defaults on first run
     * and re-applying the current settings (driver/D3D/Box64/resolution) when
     * they changed. All heavy work runs in background.
     */
    public static void ensureContainer(final Context ctx, final ContainerCallback callback) {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(new Runnable() {
            @Override public void run() {
                try {
                    ContainerManager manager = new ContainerManager(ctx);
                    for (Container container : manager.getContainers()) {
                        // The first container with this name is reused; others with the same name
                        // are ignored.
                        if (CONTAINER_NAME.equals(container.getName())) {
                            // New games keep using the saved container, but the
                            // current emulator settings must be applied to it.
                            if (applySettings(ctx, container)) container.saveData();
                            postContainer(callback, container, null);
                            return;
                        }
                    }

                    // A new container already receives the current settings through
                    // buildDefaultData, so applySettings is not needed here.
                    Container container = manager.createContainer(buildDefaultData(ctx));
                    if (container == null) {
                        postContainer(callback, null, "No se pudo crear el entorno del emulador.");
                    } else {
                        postContainer(callback, container, null);
                    }
                } catch (Throwable e) {
                    postContainer(callback, null, String.valueOf(e.getMessage()));
                }
            }
        });
        worker.shutdown();
    }

    private static JSONObject buildDefaultData(Context ctx) throws Exception {
        JSONObject data = new JSONObject();
        data.put("name", CONTAINER_NAME);
        data.put("wincomponents",
                "direct3d=1,directsound=1,directmusic=1,directshow=0,directplay=0,"
                        + "xaudio=1,vcrun2005=0,vcrun2010=1,wmdecoder=1");
        data.put("audioDriver", "alsa");

        // Give games a place to read/write: the Wine drive D: maps to the
        // downloads directory and E: to the app's private storage.
        File mg = new File(ctx.getFilesDir(), "storage");
        if (!mg.isDirectory()) mg.mkdirs();
        // Drive entries are concatenated with no separator; each starts with its letter and a
        // colon.
        data.put("drives", "D:" + AppUtils.DIRECTORY_DOWNLOADS + "E:" + mg.getPath());

        Settings s = settings(ctx);
        data.put("screenSize", s.screenSize);
        data.put("envVars", s.envVars);
        data.put("graphicsDriver", s.graphicsDriver);
        data.put("dxwrapper", s.dxwrapper);
        data.put("box64Preset", s.box64Preset);
        data.put("startupSelection", s.startupSelection);
        // Left out when empty so the key is only present with a real config.
        if (!s.dxwrapperConfig.isEmpty()) data.put("dxwrapperConfig", s.dxwrapperConfig);
        return data;
    }

    // ---------------------------------------------------------------------
    // Overridable settings
    // ---------------------------------------------------------------------

    public static final String PREF = "mg_emu";
    public static final String OPT_PROFILE = "profile";
    public static final String OPT_RESOLUTION = "resolution";
    public static final String OPT_TWEAKS = "tweaks";

    public static final String PROFILE_PERFORMANCE = "performance";
    public static final String PROFILE_BALANCED = "balanced";
    public static final String PROFILE_COMPATIBLE = "compatible";
    public static final String DEFAULT_PROFILE = PROFILE_COMPATIBLE;

    /** Resolutions offered to the user. */
    public static final String[] RESOLUTIONS = {"1280x720", "1024x768", "800x600"};
    public static final String DEFAULT_RESOLUTION = "800x600";

    private static final String LOW_SPEC_DXVK = "maxDeviceMemory=1024";
    private static final String LOW_SPEC_WINED3D =
            "renderer=gl,csmt=0,VideoPciDeviceID=1728,VideoPciVendorID=4318,"
                    + "OffscreenRenderingMode=backbuffer,strict_shader_math=1,VideoMemorySize=1024";
    private static final String LOW_SPEC_ENV_VARS =
            "ZINK_DESCRIPTORS=lazy ZINK_DEBUG=compact "
                    + "MESA_SHADER_CACHE_DISABLE=false MESA_SHADER_CACHE_MAX_SIZE=512MB "
                    + "mesa_glthread=true WINEESYNC=1 TU_DEBUG=noconform vblank_mode=0";

    /** The resolved container parameters for a profile + resolution + overrides. */
    private static final class Settings {
        String screenSize;
        String envVars;
        String graphicsDriver;
        String dxwrapper;
        String dxwrapperConfig;
        String box64Preset;
        byte startupSelection;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Builds the effective settings from profile + resolution + user tweaks. */
    private static Settings settings(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        final boolean adreno = isAdreno(ctx);

        Settings s = new Settings();
        s.screenSize = pickResolution(sp.getString(OPT_RESOLUTION, DEFAULT_RESOLUTION));
        s.envVars = LOW_SPEC_ENV_VARS;
        // Order matters: the profile runs first and the tweaks second so the user's choices win;
        // env vars are set before so envVarsExtra appends to them.
        fill(s, sp.getString(OPT_PROFILE, DEFAULT_PROFILE), adreno);
        applyTweaks(s, sp.getString(OPT_TWEAKS, ""));
        return s;
    }

    /**
     * Applies the user's escape-hatch choices (JSON) over the profile baseline.
     * Only the components they pick are overridden; the rest keep the profile.
     */
    private static void applyTweaks(Settings s, String json) {
        if (json == null || json.isEmpty()) return;
        try {
            JSONObject t = new JSONObject(json);
            String driver = t.optString("graphicsDriver", "");
            if (!driver.isEmpty()) s.graphicsDriver = driver;
            String wrapper = t.optString("dxwrapper", "");
            if (!wrapper.isEmpty()) s.dxwrapper = wrapper;
            String wrapperConfig = t.optString("dxwrapperConfig", "");
            if (!wrapperConfig.isEmpty()) s.dxwrapperConfig = wrapperConfig;
            String box64 = t.optString("box64Preset", "");
            if (!box64.isEmpty()) s.box64Preset = box64;
            String screen = t.optString("screenSize", "");
            if (!screen.isEmpty()) s.screenSize = pickResolution(screen);
            String extraEnv = t.optString("envVarsExtra", "");
            // Env vars are space-separated, so the extras are joined with a single space.
            if (!extraEnv.isEmpty()) s.envVars = s.envVars + " " + extraEnv;
            if (t.has("startupSelection")) {
                // The cast keeps only the low byte, so 256 becomes 0 and 257 becomes 1; a
                // non-integer value falls back to the profile's choice.
                s.startupSelection = (byte) t.optInt("startupSelection", s.startupSelection);
            }
        } catch (Exception ignored) {
            // Bad advanced options must not stop the emulator from opening.
        }
    }

    private static String pickResolution(String value) {
        // Exact, case-sensitive match; anything not in RESOLUTIONS, such as "1280X720", falls back
        // to 800x600.
        for (String resolution : RESOLUTIONS) if (resolution.equals(value)) return resolution;
        return DEFAULT_RESOLUTION;
    }

    private static void fill(Settings s, String profile, boolean adreno) {
        // Every branch sets every field, so the equals calls in applySettings never see null.
        final String vulkan = adreno ? "turnip" : "vortek";

        if (PROFILE_PERFORMANCE.equals(profile)) {
            s.graphicsDriver = vulkan + ",gladio";
            s.dxwrapper = "dxvk";
            // Performance and compatible cap device memory only off Adreno; balanced caps it on
            // Adreno and uses the WineD3D config elsewhere.
            s.dxwrapperConfig = adreno ? "" : LOW_SPEC_DXVK;
            s.box64Preset = "PERFORMANCE";
            s.startupSelection = 1;
        } else if (PROFILE_BALANCED.equals(profile)) {
            s.graphicsDriver = vulkan + "," + (adreno ? "gladio" : "zink");
            s.dxwrapper = adreno ? "dxvk" : "wined3d";
            s.dxwrapperConfig = adreno ? LOW_SPEC_DXVK : LOW_SPEC_WINED3D;
            s.box64Preset = "INTERMEDIATE";
            s.startupSelection = 0;
        } else { // PROFILE_COMPATIBLE (default)
            s.graphicsDriver = vulkan + ",gladio";
            s.dxwrapper = "dxvk";
            s.dxwrapperConfig = adreno ? "" : LOW_SPEC_DXVK;
            s.box64Preset = "STABILITY";
            s.startupSelection = 0;
        }
    }

    /** True when the device reports a real Qualcomm Adreno GPU. */
    private static boolean isAdreno(Context ctx) {
        try {
            // Either a positive Adreno model id or a vendor string containing "qualcomm" counts;
            // any failure counts as not Adreno, which selects vortek.
            if (GPUHelper.getAdrenoModelId(ctx) > 0) return true;
            String vendor = GPUHelper.glGetVendor(ctx);
            return vendor != null && vendor.toLowerCase(Locale.ENGLISH).contains("qualcomm");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Re-applies current settings to an existing container. Returns true if changed. */
    private static boolean applySettings(Context ctx, Container container) {
        Settings s = settings(ctx);
        boolean changed = false;

        // Each container field is overwritten whenever it differs, so manual edits to the saved
        // container do not survive the next ensureContainer call.
        if (!s.screenSize.equals(container.getScreenSize())) {
            container.setScreenSize(s.screenSize);
            changed = true;
        }
        if (!s.envVars.equals(container.getEnvVars())) {
            container.setEnvVars(s.envVars);
            changed = true;
        }
        if (s.startupSelection != container.getStartupSelection()) {
            container.setStartupSelection(s.startupSelection);
            changed = true;
        }
        if (!s.box64Preset.equals(container.getBox64Preset())) {
            container.setBox64Preset(s.box64Preset);
            changed = true;
        }
        if (!s.graphicsDriver.equals(container.getGraphicsDriver())) {
            container.setGraphicsDriver(s.graphicsDriver);
            // The old driver config is cleared because it belongs to the previous driver.
            container.setGraphicsDriverConfig("");
            changed = true;
        }
        // A wrapper change always takes the profile's config with it; the config alone is compared
        // only when the wrapper is unchanged. An empty config clears any saved one.
        if (!s.dxwrapper.equals(container.getDXWrapper())) {
            container.setDXWrapper(s.dxwrapper);
            container.setDXWrapperConfig(s.dxwrapperConfig);
            changed = true;
        } else if (!s.dxwrapperConfig.equals(container.getDXWrapperConfig())) {
            container.setDXWrapperConfig(s.dxwrapperConfig);
            changed = true;
        }
        return changed;
    }

    // ---------------------------------------------------------------------
    // Diagnostics log (toggle + viewer; off by default)
    // ---------------------------------------------------------------------

    public static final String OPT_DEBUG = "debug";

    public static boolean isDebugEnabled(Context ctx) {
        return prefs(ctx).getBoolean(OPT_DEBUG, false);
    }

    /** Plain file the app writes diagnostics to (readable without root). */
    public static File logFile(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) dir = ctx.getFilesDir();
        if (!dir.isDirectory()) dir.mkdirs();
        return new File(dir, "mg_emulog.txt");
    }

    /** Lines that are harmless noise (they recur constantly and would flood the log). */
    private static boolean isNoise(String line) {
        // Null and empty lines are dropped along with the signal 17 noise.
        if (line == null || line.isEmpty()) return true;
        return line.contains("sigaction handler for sig 17")
                || line.contains("Signal 17: si_addr");
    }

    /** Appends a line to the log. */
    public static synchronized void log(Context ctx, String line) {
        if (isNoise(line)) return;
        File f = logFile(ctx);
        try {
            // Hard cap so the file cannot grow without bound.
            if (f.length() > 512 * 1024L) return;
            FileWriter w = new FileWriter(f, true);
            try {
                w.write(line + "\n");
                w.flush();
            } finally {
                w.close();
            }
        } catch (Exception ignored) { }
    }

    /** Reads the tail of the log (capped to keep the UI responsive). */
    public static String readLog(Context ctx, int maxBytes) {
        File f = logFile(ctx);
        if (!f.isFile()) return "";
        try {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            long len = raf.length();
            // Reads only the last maxBytes, e.g. a 600000-byte log with maxBytes 65536 starts at
            // offset 534464.
            long start = Math.max(0, len - maxBytes);
            raf.seek(start);
            // The length is at most maxBytes here, so the int cast cannot overflow.
            byte[] buf = new byte[(int) (len - start)];
            raf.readFully(buf);
            raf.close();
            return new String(buf, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void clearLog(Context ctx) {
        File f = logFile(ctx);
        if (f.isFile()) f.delete();
    }

    /**
     * True once the X window has been mapped, i.e. the launched Windows .exe
     * created its window.
     */
    private static volatile boolean windowMapped = false;

    public static void markWindowMapped() { windowMapped = true; }
    public static boolean isWindowMapped() { return windowMapped; }

    /**
     * Writes a snapshot of every running process (Wine and guest emulation) so a
     * failed launch shows which layers actually came up.
     */
    public static void logProcessSnapshot(Context ctx) {
        try {
            List<ProcessHelper.PStat> procs = ProcessHelper.getChildProcesses();
            StringBuilder b = new StringBuilder();
            b.append("Procesos detectados: ").append(procs.size()).append("\n");
            int guest = 0;
            for (ProcessHelper.PStat p : procs) {
                if (p.guestProcess) guest++;
                // Integer division truncates, so 1.9 MB is shown as 1 MB.
                long mb = ProcessHelper.getMemoryUsage(p.pid) / (1024 * 1024);
                b.append("    ").append(p.name).append(" [").append(p.state).append("] ")
                        .append(mb).append(" MB")
                        .append(p.guestProcess ? "" : " (box64/soporte)")
                        .append("\n");
            }
            // No guest process means Wine or the .exe never came up, even if support processes are
            // running.
            if (guest == 0) {
                b.append("    (ningun proceso de Wine/.exe; si ves 'box64/soporte' esta vivo)\n");
            }
            log(ctx, b.toString());
        } catch (Throwable ignored) { }
    }

    /** Mirrors the diagnostics toggle into Caltania's own prefs. */
    private static void applyDebugPrefs(Context ctx) {
        boolean on = isDebugEnabled(ctx);
        // apply() updates the in-memory values at once, so the display activity sees them even
        // before the disk write finishes.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("enable_wine_debug", on)
                .putString("wine_debug_channels", on ? "err,fixme" : "")
                .putInt("box64_logs", on ? 1 : 0)
                .apply();
    }

    /** Starts the display activity running the given .exe in the container. */
    public static void launch(Activity host, Container container, File executable) {
        // Cleared before starting so a window from an earlier launch is not counted.
        windowMapped = false; // reset per launch
        applyDebugPrefs(host);
        // Deleting the log also resets the size cap, so every launch gets the full 512 KiB.
        clearLog(host);
        log(host, "=== MiroGames: iniciando emulador ===");
        log(host, "Resolucion: " + container.getScreenSize()
                + " | Driver: " + container.getGraphicsDriver()
                + " | Direct3D: " + container.getDXWrapper()
                + " | Box64: " + container.getBox64Preset());

        Intent intent = new Intent(host, XServerDisplayActivity.class);
        // These extra names are what the display activity is started with; renaming one breaks the
        // launch.
        intent.putExtra("container_id", container.id);
        intent.putExtra("exec_path", executable.getAbsolutePath());
        host.startActivity(intent);
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    /**
     * Wipes the previous bootstrap from the rootfs, keeping /home and the
     * installed Wine versions in /opt/installed-wine; everything else is
     * discarded so the fresh payload cannot mix with leftovers.
     */
    private static void clearRootDir(File rootDir) {
        // A missing root has nothing to clear and is just created.
        if (!rootDir.isDirectory()) {
            rootDir.mkdirs();
            return;
        }
        File[] children = rootDir.listFiles();
        // listFiles returns null on an I/O error, in which case nothing is wiped.
        if (children == null) return;

        for (File child : children) {
            // Only directories are kept; a regular file named home or opt is deleted.
            if (child.isDirectory()) {
                String name = child.getName();
                if (name.equals("home")) continue; // user data (wineprefix, desktop, ...)
                if (name.equals("opt")) {
                    clearOptDir(child);
                    continue;
                }
            }
            FileUtils.delete(child);
        }
    }

    /** Removes everything in /opt except installed-wine. */
    private static void clearOptDir(File optDir) {
        File[] children = optDir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.getName().equals("installed-wine")) continue;
            FileUtils.delete(child);
        }
    }

    /**
     * Los entornos creados con un sistema anterior (rfsVersion <= 16) se marcan
     * para que Caltania regenere el prefijo en su siguiente inicio; a todos se
     * les borra rfsVersion.
     */
    private static void markContainersForUpdate(Context ctx) {
        try {
            for (Container container : new ContainerManager(ctx).getContainers()) {
                String ver = container.getExtra("rfsVersion");
                String wineVersion = container.getWineVersion();

                // The empty check comes first so parseShort never sees an empty value.
                if (!ver.isEmpty() && WineInfo.isMainWineVersion(wineVersion)
                        && Short.parseShort(ver) <= 16) {
                    container.putExtra("wineprefixNeedsUpdate", "t");
                }

                container.putExtra("rfsVersion", null);
                // Saved for every container, whether or not it was marked.
                container.saveData();
            }
        } catch (Throwable ignored) {
        }
    }

    public interface InstallCallback {
        void onProgress(int percent, String message);
        void onResult(boolean success, String error);
    }

    public interface ContainerCallback {
        void onResult(Container container, String error);
    }

    private static void postProgress(final InstallCallback cb, final int percent, final String message) {
        // A null callback makes progress and results silently dropped.
        if (cb == null) return;
        MAIN.post(new Runnable() { @Override public void run() { cb.onProgress(percent, message); } });
    }

    private static void postResult(final InstallCallback cb, final boolean success, final String error) {
        if (cb == null) return;
        MAIN.post(new Runnable() { @Override public void run() { cb.onResult(success, error); } });
    }

    private static void postContainer(final ContainerCallback cb, final Container container, final String error) {
        if (cb == null) return;
        MAIN.post(new Runnable() { @Override public void run() { cb.onResult(container, error); } });
    }
}
