/*
 * Starts a Windows executable under box64 and Wine inside a container and copies its output into
 * EngineLog. start() brings up the X server display layer for the given Presenter and sets the
 * running flag. It then hands off to a background thread, which builds the command, environment
 * and working directory, launches the process and reads its merged output until the output ends.
 * The running flag, the current Process and the X server are shared between that thread, the
 * heartbeat thread and stop(). start() and stop() are synchronized against each other. The display
 * layer outlives a single run and is torn down only by stop().
 */
package com.mg.engine;

import android.content.Context;
import android.system.Os;

import com.mg.engine.xserver.Presenter;
import com.mg.engine.xserver.XServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lanza el motor de ejecucion de Windows: {@code box64 wine explorer /desktop=... "<exe>"}.
 *
 * <p>La ejecucion corre en un hilo de fondo y la consola de la aplicacion recoge la
 * salida linea a linea.</p>
 */
public final class MgLauncher {

    /**
     * Set by start() before the worker thread starts. It is cleared in that thread's finally block,
     * while that thread is still the current run's, or by stop(). It is volatile so the heartbeat
     * thread sees the change and leaves its loop.
     */
    private static volatile boolean running;
    /**
     * The live engine process. runProcess publishes it once the process has started and clears it
     * when the process exits; stop() also clears it after destroying the process.
     */
    private static Process process;
    /** The current run's worker; a worker of an earlier run leaves the shared state alone. */
    private static volatile Thread pump;

    /** Capa de dibujo (servidor X) y el visor al que entrega los frames. */
    private static XServer xserver;
    /**
     * The Presenter the current X server was built for. ensureDisplay compares it by identity to
     * decide whether the server can be reused.
     */
    private static Presenter xPresenter;

    private MgLauncher() {}

    // Limite de lineas de salida del motor que se vuelcan a la consola.
    private static final int MAX_LINES = 4000;

    public static boolean isRunning() {
        return running;
    }

    /**
     * Ejecuta {@code exe} dentro del contenedor. Si ya hay un titulo en marcha, no
     * se lanza otro.
     */
    public static synchronized void start(final Context ctx, final MgContainer container,
                                          final File exe, final String args, final Presenter presenter) {
        // Only one title runs at a time. A second call while the flag is set is logged and
        // ignored, and the display layer is left untouched.
        if (running) {
            EngineLog.append("Ya hay un titulo en ejecucion.");
            return;
        }
        // Levanta la capa de dibujo: el juego se conecta como cliente X en
        // 127.0.0.1:6000 (DISPLAY=127.0.0.1:0 en applyEnv).
        ensureDisplay(presenter);
        // The flag is raised on the caller's thread before the worker exists, so any later call is
        // rejected straight away.
        running = true;
        pump = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runProcess(container, exe, args);
                } catch (Throwable t) {
                    // Any failure, including pb.start() not finding the binary, is logged here
                    // instead of escaping the thread.
                    EngineLog.append("El motor se detuvo con error: " + t);
                } finally {
                    // The flag is cleared however the run ends, unless stop() and a new start()
                    // came meanwhile. This also ends the heartbeat loop at its next wake-up.
                    synchronized (MgLauncher.class) {
                        if (pump == Thread.currentThread()) running = false;
                    }
                }
            }
        }, "mg-engine-exec");
        pump.start();
    }

    /** Detiene el proceso de Wine y la capa de dibujo. */
    public static synchronized void stop() {
        // The field is read once into a local because runProcess also writes it from the worker
        // thread.
        Process p = process;
        if (p != null) {
            // Errors while destroying the process are ignored, so the display layer below is still
            // shut down.
            try { p.destroy(); } catch (Throwable ignored) {}
        }
        process = null;
        running = false;
        // Unlike a normal end of run, stop() also shuts down the X server, so the next start()
        // builds a fresh one.
        if (xserver != null) {
            xserver.stop();
            xserver = null;
            xPresenter = null;
        }
    }

    /**
     * Arranca la capa de dibujo para el visor indicado, reutilizandola si ya esta
     * en marcha para ese mismo visor.
     */
    private static void ensureDisplay(Presenter presenter) {
        try {
            // Reuse needs all three conditions: a server exists, it reports running, and it was
            // built for this same Presenter object. Passing a different view forces a restart.
            if (xserver != null && xserver.isRunning() && xPresenter == presenter) {
                return; // ya esta encendida para este mismo visor
            }
            // The old server is stopped before it is replaced, so two instances never coexist in
            // the field.
            if (xserver != null) { xserver.stop(); xserver = null; }
            xserver = new XServer(presenter);
            xserver.start();
            xPresenter = presenter;
            EngineLog.append("Capa de dibujo: servidor X en 127.0.0.1:6000 ("
                    + xserver.width() + "x" + xserver.height() + ").");
        } catch (Throwable t) {
            // A display failure does not stop the launch, because start() goes on regardless.
            // Nulling the field makes the next start() try again.
            EngineLog.append("No se pudo iniciar la capa de dibujo: " + t);
            xserver = null;
        }
    }

    private static void runProcess(MgContainer container, File exe, String args) throws Exception {
        List<String> cmd = buildCommand(container, exe, args);
        EngineLog.append("Motor: MG Engine 0.5.15");
        EngineLog.append("Comando: " + join(cmd));

        // This is the same box64 binary that buildCommand places first in the command. Its execute
        // bit is checked just before launch.
        File box64 = new File(container.systemDir, "usr/local/bin/box64");
        ensureExecutable(box64); // restaura el bit de ejecucion si falta

        // The process runs from the exe's own folder. With no exe, or an exe without a parent
        // folder, the container's drive C is used instead.
        File workDir = (exe != null && exe.getParentFile() != null)
                ? exe.getParentFile() : container.driveC();

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(workDir);
        // Merging stderr into stdout lets the single reader below drain both streams, so neither
        // pipe fills up and stalls the process.
        pb.redirectErrorStream(true);
        applyEnv(pb.environment(), container);

        // This start time is shared with the heartbeat, so both report elapsed seconds from the
        // same origin.
        long t0 = System.currentTimeMillis();
        Process p = pb.start();
        // The process is published here so stop() can destroy it while the read loop runs. A stop()
        // that came while it was spawning found nothing to destroy, so it is destroyed here.
        synchronized (MgLauncher.class) {
            if (running && pump == Thread.currentThread()) process = p; else p.destroy();
        }
        EngineLog.append("Proceso del motor iniciado (pid " + pid(p) + ").");

        startHeartbeat(t0);

        // The loop reads until end of stream, which comes once the process closes its output.
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()), 32768);
        int signals = 0, kept = 0;
        String line;
        try {
            while ((line = r.readLine()) != null) {
                // Avisos internos de box64 al arrancar Wine: se cuentan y se resumen en
                // una sola linea al final.
                if (line.indexOf("Signal 17:") >= 0 || line.indexOf("Signal 18:") >= 0) {
                    signals++;
                    continue;
                }
                // Only the first MAX_LINES non-signal lines are logged, but the rest are still read so
                // the pipe keeps draining. For example, with 5000 such lines, 4000 are logged and 1000
                // are dropped without notice.
                if (kept < MAX_LINES) {
                    EngineLog.append("[motor] " + line);
                    kept++;
                }
            }
        } finally {
            r.close();
        }

        int code = p.waitFor();
        // The elapsed time is shown in whole seconds by integer division, so 59999 ms appears as
        // 59 s.
        long ms = System.currentTimeMillis() - t0;

        if (signals > 0) {
            EngineLog.append("[motor] (box64: " + signals
                    + " avisos internos de arranque de Wine, normales)");
        }

        EngineLog.append("El proceso termino con codigo " + code + " despues de "
                + (ms / 1000) + " s.");
        // Clearing the field on a normal exit means stop() will not try to destroy a finished
        // process; a newer run's process is left alone. The running flag is cleared by the
        // worker's finally block.
        synchronized (MgLauncher.class) {
            if (process == p) process = null;
        }
        // La capa de dibujo sigue viva entre ejecuciones del juego.
    }

    /** Un latido cada 15 s mientras el motor siga en ejecucion. */
    private static void startHeartbeat(final long t0) {
        // Each loop sleeps first, so the first beat comes 15 s after launch. The flag is checked
        // again after waking, so no beat is logged once the run has ended, nor once a newer run
        // has started. An interrupt ends the loop.
        final Thread owner = Thread.currentThread();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running && pump == owner) {
                    try { Thread.sleep(15000); } catch (InterruptedException e) { break; }
                    if (!running || pump != owner) break;
                    EngineLog.append("El motor sigue en ejecucion ("
                            + ((System.currentTimeMillis() - t0) / 1000) + " s).");
                }
            }
        }, "mg-engine-heartbeat");
        // The thread is a daemon, so it never keeps the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    // --- construccion del comando -------------------------------------------------

    private static List<String> buildCommand(MgContainer container, File exe, String args) {
        List<String> cmd = new ArrayList<String>();
        // The absolute box64 path comes first. "wine" is passed by bare name and is looked up
        // through the search paths set in applyEnv.
        cmd.add(new File(container.systemDir, "usr/local/bin/box64").getAbsolutePath());
        cmd.add("wine");
        // A null exe, or an exe that is not a regular file such as a directory, falls back to a
        // version check. Any args are ignored in that case.
        if (exe != null && exe.isFile()) {
            // explorer /desktop=MG,WxH crea el escritorio virtual de wine.
            cmd.add("explorer");
            // The virtual desktop is always 1280x720, whatever the size of the device or the view.
            cmd.add("/desktop=MG,1280x720");
            cmd.add(winePath(container, exe));
            addArgs(cmd, args);
        } else {
            // Sin exe: al menos confirma que el runtime levanta.
            cmd.add("--version");
        }
        return cmd;
    }

    /** Convierte la ruta Android del exe a la ruta Windows que entiende wine. */
    private static String winePath(MgContainer container, File exe) {
        // For example, with drive C at /x/drive_c, the exe /x/drive_c/Games/a.exe becomes
        // C:\Games\a.exe.
        String abs = exe.getAbsolutePath();
        String c = container.driveC().getAbsolutePath();
        // The trailing separator keeps a sibling folder whose name merely starts with the same
        // text from being treated as inside drive C.
        if (abs.startsWith(c + File.separator)) {
            return "C:\\" + abs.substring(c.length() + 1).replace('/', '\\');
        }
        // Fuera de drive_c: la carpeta del exe se monta como D:.
        container.mapDrive('d', exe.getParentFile());
        return "D:\\" + exe.getName();
    }

    /**
     * Arguments are split on runs of whitespace with no quote handling. For example, "  -w  -fps
     * 60 " gives -w, -fps, 60.
     */
    private static void addArgs(List<String> cmd, String args) {
        if (args == null) return;
        String a = args.trim();
        if (a.length() == 0) return;
        for (String part : a.split("\\s+")) {
            if (part.length() > 0) cmd.add(part);
        }
    }

    // --- entorno ------------------------------------------------------------------

    private static void applyEnv(Map<String, String> env, MgContainer container) {
        // Every path here is rooted in the container's system directory. Each put overwrites
        // whatever the inherited environment held under that key.
        final String SYS = container.systemDir.getAbsolutePath();

        env.put("HOME", container.home().getAbsolutePath());
        env.put("USER", "xuser");
        env.put("LOGNAME", "xuser");
        env.put("TMPDIR", container.tmp().getAbsolutePath());
        // The container's own bin folders come before Android's /system ones, so its tools take
        // precedence.
        env.put("PATH", SYS + "/usr/local/bin"
                + ":" + SYS + "/usr/bin"
                + ":" + SYS + "/bin"
                + ":" + SYS + "/opt/wine/bin"
                + ":/system/bin:/system/xbin");

        // Librerias nativas que carga el propio box64.
        env.put("LD_LIBRARY_PATH", SYS + "/lib"
                + ":" + SYS + "/usr/lib"
                + ":" + SYS + "/lib/x86_64-linux-gnu"
                + ":" + SYS + "/opt/wine/lib");
        // Librerias del guest que box64 traduce.
        env.put("BOX64_PATH", SYS + "/opt/wine/bin"
                + ":" + SYS + "/lib/x86_64-linux-gnu");
        env.put("BOX64_LD_LIBRARY_PATH", SYS + "/lib/x86_64-linux-gnu"
                + ":" + SYS + "/usr/lib"
                + ":" + SYS + "/usr/lib/x86_64-linux-gnu"
                + ":" + SYS + "/opt/wine/lib");

        env.put("WINEPREFIX", container.winePrefix().getAbsolutePath());
        env.put("WINEDLLPATH", SYS + "/opt/wine/lib/wine");
        // El servidor X propio (com.mg.engine.xserver) escucha en 127.0.0.1:6000.
        env.put("DISPLAY", "127.0.0.1:0");
        env.put("FONTCONFIG_PATH", SYS + "/etc/fonts");
        env.put("XDG_CACHE_HOME", container.cache().getAbsolutePath());

        // box64: arranque silencioso y ajustes del DynaRec.
        env.put("BOX64_NOBANNER", "1");
        env.put("BOX64_LOG", "0");
        env.put("BOX64_SHOWSEGV", "1");
        env.put("BOX64_DYNACACHE", "0");
        env.put("BOX64_DYNAREC_SAFEFLAGS", "2");
        env.put("BOX64_DYNAREC_BIGBLOCK", "0");
        env.put("BOX64_DYNAREC_CALLRET", "0");
        env.put("BOX64_DYNAREC_FORWARD", "128");
        env.put("BOX64_DYNAREC_STRONGMEM", "2");
        env.put("BOX64_DYNAREC_X87DOUBLE", "1");
        env.put("BOX64_DYNAREC_FASTNAN", "0");
        env.put("BOX64_DYNAREC_FASTROUND", "0");
        env.put("BOX64_DYNAREC_NATIVEFLAGS", "0");
        env.put("BOX64_DYNAREC_WEAKBARRIER", "1");
        env.put("BOX64_EMULATED_LIBS", "libXext.so.6");
        // Desactiva esync/fsync.
        env.put("WINEESYNC", "0");
        env.put("WINEFSYNC", "0");
        env.put("WINEDEBUG", "err+all,fixme-all");

        // Ruta grafica: D3D -> DXVK -> Vulkan, con el ICD segun la familia de GPU.
        GpuInfo gpu = GpuInfo.query();
        // Only the exact family string "adreno" selects the first ICD file; every other family,
        // including an empty one, gets the second.
        String icd = "adreno".equals(gpu.family)
                ? "freedreno_icd.aarch64.json"
                : "vortek_icd.aarch64.json";
        EngineLog.append("Ruta grafica: D3D -> DXVK -> Vulkan (" + icd + "). " + gpu.describe());
        env.put("VK_ICD_FILENAMES", SYS + "/usr/share/vulkan/icd.d/" + icd);
        env.put("DXVK_LOG_LEVEL", "info");
        env.put("DXVK_STATE_CACHE_PATH", container.cache().getAbsolutePath());
        // The "=n" suffix tells Wine to load native versions of these D3D and DXGI DLLs rather
        // than its own built-in ones.
        env.put("WINEDLLOVERRIDES", "d3d8,d3d9,d3d10core,d3d11,dxgi=n");
    }

    /**
     * Only a regular file that lacks execute permission is changed. Errors are swallowed, so the
     * launch goes ahead either way.
     */
    private static void ensureExecutable(File f) {
        try {
            if (f.isFile() && !f.canExecute()) {
                Os.chmod(f.getAbsolutePath(), 0755);
                EngineLog.append("Permiso de ejecucion restaurado a " + f.getName());
            }
        } catch (Throwable t) {
        }
    }

    /**
     * The command is joined only for the log, with no quoting, so a path containing spaces looks
     * like several words.
     */
    private static String join(List<String> cmd) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < cmd.size(); i++) {
            if (i > 0) b.append(' ');
            b.append(cmd.get(i));
        }
        return b.toString();
    }

    /**
     * Reads a private "pid" field from the Process implementation by reflection. Any failure, such
     * as the field being absent, yields "?".
     */
    private static String pid(Process p) {
        try {
            Field f = p.getClass().getDeclaredField("pid");
            f.setAccessible(true);
            return String.valueOf(f.getInt(p));
        } catch (Throwable t) {
            return "?";
        }
    }
}
