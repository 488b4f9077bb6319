/*
 * Coordinates installing and using the engine. installSystem extracts the packages on a background
 * thread, prepares the default container and only then marks the system installed, which is what
 * isSystemReady checks. ensureContainer later relinks the short root to the system folder and
 * prepares the same container on the caller's thread. launch passes the executable, arguments and
 * container path to MgDisplayActivity as intent extras, and readLog returns the end of EngineLog.
 * A shared atomic flag allows only one install at a time.
 */
package com.mg.engine;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fachada unica con la que la app integra el motor.
 */
public final class MgHost {

    private static final int LEN_OLD_ROOT = 36;
    private static final String CONTAINER_DEFAULT = "default";

    /**
     * Set by compareAndSet when an install starts and cleared in finally whatever the outcome, so
     * a failed install can be retried.
     */
    private static final AtomicBoolean INSTALLING = new AtomicBoolean(false);

    private MgHost() { }

    /** Carpeta donde el motor espera sus paquetes. */
    public static File assetsDir(final Context ctx) {
        return new EngineAssets(ctx).packagesDir();
    }

    /**
     * Raiz corta junto a la carpeta de datos de la app; su nombre repite "mgrfs"
     * hasta que la ruta completa mide 36 caracteres (minimo un caracter de nombre).
     */
    public static File shortRoot(final Context ctx) {
        File filesDir = ctx.getFilesDir();
        File dataRoot = filesDir.getParentFile();
        // Subtracting from 35 leaves room for the separator, so the full path is 36 characters: a
        // 28-character data root gives 7, the name "mgrfsmg", and 28 + 1 + 7 = 36.
        int shortRootLen = 35 - dataRoot.getAbsolutePath().length();
        // With a data root of 34 characters or more the name stays at one character, and the path
        // is longer than 36.
        if (shortRootLen < 1) shortRootLen = 1;
        StringBuilder name = new StringBuilder(shortRootLen);
        for (int i = 0; i < shortRootLen; i++) name.append("mgrfs".charAt(i % 5));
        return new File(dataRoot, name.toString());
    }

    /** True si el motor ya fue extraido y configurado. */
    public static boolean isSystemReady(final Context ctx) {
        return new EngineAssets(ctx).isSystemInstalled();
    }

    public interface InstallCallback {
        /** Paso actual y mensaje a mostrar. */
        void onProgress(int step, String message);
        /** ok=true si termino bien; si no, error trae la causa. */
        void onResult(boolean ok, String error);
    }

    /**
     * Instala el motor completo en un hilo de fondo. Si ya hay una
     * instalacion en curso, responde con error sin iniciar otra.
     */
    public static void installSystem(final Context ctx, final InstallCallback cb) {
        // A second caller gets the error at once on its own thread, and the running install is
        // left alone.
        if (!INSTALLING.compareAndSet(false, true)) {
            if (cb != null) cb.onResult(false, "Ya se esta instalando el motor.");
            return;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    EngineAssets assets = new EngineAssets(ctx);
                    File container = assets.containerDir(CONTAINER_DEFAULT);
                    File home = new File(container, "home");
                    // Progress and result callbacks run on this background thread, not on the
                    // caller's thread.
                    MgInstaller.extractAll(ctx, assets.packagesDir(), assets.systemDir(), home, shortRoot(ctx), new MgInstaller.Progress() {
                        @Override public void onStep(int step, String message) {
                            if (cb != null) cb.onProgress(step, message);
                        }
                    });
                    // Prepara el contenedor inmediatamente (mismo hilo).
                    new MgContainer(CONTAINER_DEFAULT, container, assets.systemDir()).prepare();
                    // Marking comes last, so isSystemReady stays false if extraction or container
                    // preparation throws.
                    assets.markSystemInstalled("0.5.15");
                    if (cb != null) cb.onResult(true, null);
                } catch (Throwable t) {
                    EngineLog.append("Fallo la instalacion del motor: " + t.getMessage());
                    // String.valueOf turns a null message into "null" rather than passing null as
                    // the error.
                    if (cb != null) cb.onResult(false, String.valueOf(t.getMessage()));
                } finally {
                    INSTALLING.set(false);
                }
            }
        }).start();
    }

    public interface ContainerCallback {
        /** container preparado; o null + error si algo fallo. */
        void onResult(MgContainer container, String error);
    }

    /** Devuelve el contenedor por defecto ya preparado. */
    public static void ensureContainer(final Context ctx, final ContainerCallback cb) {
        // Runs entirely on the calling thread, and the callback is invoked before this method
        // returns, with either a prepared container or null plus the message.
        try {
            EngineAssets assets = new EngineAssets(ctx);
            // Garantiza el enlace de la raiz corta al sistema.
            MgInstaller.linkSystemRoot(shortRoot(ctx), assets.systemDir());
            File container = assets.containerDir(CONTAINER_DEFAULT);
            if (!container.isDirectory() && !container.mkdirs()) throw new Exception("No se pudo crear la carpeta del contenedor");
            MgContainer c = new MgContainer(CONTAINER_DEFAULT, container, assets.systemDir());
            c.prepare();
            if (cb != null) cb.onResult(c, null);
        } catch (Throwable t) {
            if (cb != null) cb.onResult(null, String.valueOf(t.getMessage()));
        }
    }

    /** Lanza el exe en MgDisplayActivity. */
    public static void launch(final Context ctx, MgContainer c, File exeFile, String args) {
        Intent it = new Intent(ctx, MgDisplayActivity.class);
        // Missing values are sent as empty strings, never as absent extras.
        it.putExtra("mg_exe", exeFile == null ? "" : exeFile.getAbsolutePath());
        it.putExtra("mg_args", args == null ? "" : args);
        it.putExtra("mg_container",
                c != null ? c.dir.getAbsolutePath() : "");
        // Needed when ctx is not an Activity, such as an application context.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(it);
    }

    /** Ultimo log del motor (para mostrar al usuario si algo falla). */
    public static String readLog(final Context ctx, int maxBytes) {
        String txt = EngineLog.read();
        // Keeps the last maxBytes characters, which are chars and not bytes; zero or a negative
        // value returns the whole log.
        if (maxBytes > 0 && txt.length() > maxBytes) {
            txt = txt.substring(txt.length() - maxBytes);
        }
        return txt;
    }
}
