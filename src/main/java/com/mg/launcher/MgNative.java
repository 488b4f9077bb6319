/*
 * Bridges a WebView page to native work: it downloads a game ZIP into a ".part" file, renames it
 * once the size check passes, extracts it into a per-key folder under Downloads/MiroGames, and
 * writes a ".mg_installed" marker last. Progress, completion and errors return to the page as
 * window.MGNativeEvent calls run on the UI thread. It also reports device and storage state, keeps
 * emulator options in the "mg_emu" preferences, and launches an extracted executable through
 * EmulatorHost after preparing the system and a container. The busy flag lets only one install or
 * launch worker run at a time, cancelRequested is polled by the download and unzip loops, and
 * lastEmit throttles every progress step.
 */
package com.mg.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.caltania.EmulatorHost;
import com.caltania.container.Container;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Puente nativo del launcher con la web.
 *
 * Le da a la web, entre otras cosas:
 *   - installGame(...)   : descarga un ZIP y lo extrae en la carpeta del juego (con progreso)
 *   - isInstalled(k)     : ¿ya está el juego?
 *   - deleteGame(k)      : desinstalar (borra la carpeta)
 *   - installedInfo(k)   : contenido de la marca de instalación
 *   - hasStorage         : si ya tiene permiso de almacenamiento
 *   - requestStorage     : lo pide
 *   - sha256(path)       : checksum de un archivo
 *
 * El progreso se emite a la web como eventos "MGNativeEvent":
 *   window.MGNativeEvent("progress", {step, done, total, message, pct})
 *   window.MGNativeEvent("done",     {ok, key, dir, bytes})
 *   window.MGNativeEvent("error",    {ok:false, error})
 */
public class MgNative {

    /**
     * act supplies system services, preferences, activity starts and the UI thread; web is the
     * page that receives every event.
     */
    private final Activity act;
    private final WebView web;
    /**
     * cancelInstall sets this from the JavaScript thread and the worker reads it inside the
     * download and unzip loops; volatile lets the worker see the change without locking.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Set before a worker starts and cleared in that worker's finally block, so failures and early
     * returns also release it; installs and launches share it.
     */
    private volatile boolean busy = false;
    /**
     * 1 << 20 is 1,048,576 bytes, used for the disk streams, the extraction buffer and hashing.
     */
    private static final int FILE_BUF = 1 << 20;   // 1 MB por escritura (disco)
    /**
     * 1 << 22 is 4,194,304 bytes; a download uses both a stream buffer and a read array of this
     * size.
     */
    private static final int DOWNLOAD_BUF = 1 << 22; // 4 MB para la descarga

    public MgNative(Activity act, WebView web) {
        this.act = act;
        this.web = web;
    }

    // ─── Eventos hacia la web ───────────────────────────────────────────────
    private void emit(final String type, final JSONObject payload) {
        // Events are dropped silently when there is no page or no payload.
        if (web == null || payload == null) return;
        // The JSON payload is inserted as a JavaScript object literal and the type as a quoted
        // string with no escaping; callers pass only fixed names. The "&&" guard skips the call
        // when the page has not defined the handler.
        final String js = "window.MGNativeEvent && window.MGNativeEvent("
                + "\"" + type + "\"," + payload.toString() + ");";
        // Workers call emit, but WebView calls must run on the UI thread, so the script is posted
        // there.
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try { web.evaluateJavascript(js, null); } catch (Exception ignored) {}
            }
        });
    }

    /**
     * The type becomes the event name, so installs report failures as "error" while launches
     * report them as "launch" with ok set to false.
     */
    private void emitError(String type, String msg) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            o.put("error", msg == null ? "Error desconocido" : msg);
            emit(type, o);
        } catch (Exception ignored) {}
    }

    // ─── Utilidades de ruta ─────────────────────────────────────────────────
    private File gameRoot(String gameKey) {
        // Games live in Downloads/MiroGames/<key>; the extracted files go one level deeper, in
        // <key>/<key>, and the ZIP sits beside that folder.
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File base = new File(dl, "MiroGames");
        File root = new File(base, gameKey);
        // Rejects keys that do not resolve to a child of base: "../x" leaves the folder, and ""
        // resolves to base itself, which fails the separator test in isInside.
        if (!isInside(base, root)) throw new IllegalArgumentException("Clave de juego inválida.");
        return root;
    }

    private static boolean isInside(File base, File f) {
        try {
            // The trailing separator stops a sibling such as ".../MiroGamesX" from matching
            // ".../MiroGames". Canonical paths resolve ".." and symbolic links, and an IOException
            // counts as outside.
            return f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
        } catch (IOException e) { return false; }
    }

    private static long freeBytes(File dir) {
        try {
            StatFs sf = new StatFs(dir.getAbsolutePath());
            // Any failure yields -1, which deviceInfo reports as freeGB -1.
            return sf.getAvailableBytes();
        } catch (Exception e) { return -1; }
    }

    // ─── API pública (JavascriptInterface) ──────────────────────────────────

    @JavascriptInterface
    public String deviceInfo() {
        JSONObject o = new JSONObject();
        try {
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("manufacturer", String.valueOf(Build.MANUFACTURER));
            o.put("model", String.valueOf(Build.MODEL));
            String soc = "";
            // Android 12 and later expose the SoC maker and model; older versions fall back to the
            // hardware name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) soc = (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL);
            else soc = String.valueOf(Build.HARDWARE);
            o.put("soc", soc);
            // The adreno flag is a case-insensitive substring match on the SoC text, so a Qualcomm
            // maker alone sets it.
            boolean adreno = soc.toLowerCase().contains("qualcomm")
                    || soc.toLowerCase().contains("snapdragon")
                    || soc.toLowerCase().contains("adreno");
            o.put("adreno", adreno);
            ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Bytes are converted to GiB and rounded to one decimal: 7,730,000,000 / 1,073,741,824
            // is about 7.199, times 10 gives 71.99, which rounds to 72, and 72 / 10 is 7.2.
            o.put("ramGB", Math.round((mi.totalMem / (1024.0 * 1024.0 * 1024.0)) * 10.0) / 10.0);
            long free = freeBytes(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            o.put("freeGB", free < 0 ? -1 : Math.round((free / (1024.0 * 1024.0 * 1024.0)) * 10.0) / 10.0);
            o.put("storage", hasStorage());
            o.put("engine", EmulatorHost.isSystemReady(act));
        } catch (Exception e) {
            // Fields added before an exception stay in the result next to "error".
            try { o.put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
        }
        return o.toString();
    }

    @JavascriptInterface
    public boolean hasStorage() {
        try {
            // Android 11 and later require all-files access; older versions need the runtime write
            // permission. installGame refuses to start without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
            return act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) { return false; }
    }

    @JavascriptInterface
    public void requestStorage() {
        try {
            // Opens this app's all-files access settings page. The result never comes back here,
            // so the page has to poll hasStorage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                i.setData(Uri.parse("package:" + act.getPackageName()));
                act.startActivity(i);
            } else {
                // Request code 2001 identifies the result in the Activity's permission callback.
                act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2001);
            }
        } catch (Exception e) {
            // If the app-specific settings screen cannot open, the general all-files access list
            // is tried instead.
            try { act.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)); } catch (Exception ignored) {}
        }
    }

    @JavascriptInterface
    public boolean openUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Any exception, such as no app handling the URI, makes this return false.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
            return true;
        } catch (Exception e) { return false; }
    }

    // ─── Moonlight: stream desde una PC remota ──────────────────────────────
    @JavascriptInterface
    public boolean hasMoonlight() {
        // getPackageInfo throws when the package is absent, which gives false.
        try { act.getPackageManager().getPackageInfo("com.limelight", 0); return true; }
        catch (Exception e) { return false; }
    }
    /**
     * Abre una app en la PC remota por streaming usando el UUID de Moonlight.
     * @param uuid  el UUID del juego; vacío = solo abrir Moonlight
     * @param app   id de la app (opcional)
     */
    @JavascriptInterface
    public boolean launchMoonlight(String uuid, String app) {
        try {
            Intent it;
            // A non-blank uuid targets an explicit trampoline activity, passing the trimmed UUID
            // and, if given, a trimmed AppId as extras.
            if (uuid != null && uuid.trim().length() > 0) {
                it = new Intent();
                it.setComponent(new ComponentName("com.limelight",
                        "com.limelight.ShortcutTrampoline"));
                it.putExtra("UUID", uuid.trim());
                if (app != null && app.trim().length() > 0) it.putExtra("AppId", app.trim());
            } else {
                // With no uuid the package's launcher intent is used; it is null when the package
                // is absent, which gives false.
                it = act.getPackageManager().getLaunchIntentForPackage("com.limelight");
                if (it == null) return false;
            }
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(it);
            return true;
        } catch (Exception e) { return false; }
    }

    // ─── Emulador (Caltania) + selector de rendimiento ──────────────────────
    @JavascriptInterface
    public boolean engineReady() {
        try { return EmulatorHost.isSystemReady(act); } catch (Exception e) { return false; }
    }

    @JavascriptInterface
    public String emuOptions() {
        JSONObject o = new JSONObject();
        try {
            SharedPreferences sp = act.getSharedPreferences("mg_emu", Context.MODE_PRIVATE);
            // These are the defaults returned when nothing has been stored; "tweaks" is never
            // returned here.
            o.put("profile", sp.getString("profile", "compatible"));
            o.put("resolution", sp.getString("resolution", "800x600"));
            o.put("debug", sp.getBoolean("debug", false));
        } catch (Exception ignored) {}
        return o.toString();
    }

    /** Log del motor (para debuguear). */
    @JavascriptInterface
    public String readEmuLog() {
        // Any failure returns "", which looks like an empty log; hasEmuLog tells the two cases
        // apart.
        try { return EmulatorHost.readLog(act, 200000); } catch (Exception e) { return ""; }
    }
    @JavascriptInterface
    public boolean hasEmuLog() {
        try { return EmulatorHost.logFile(act).isFile(); } catch (Exception e) { return false; }
    }

    @JavascriptInterface
    public boolean setEmuOption(String key, String value) {
        // Only the keys "profile", "resolution", "debug" and "tweaks" are accepted. Any other key
        // returns false. apply() queues the write, so true means the write is queued, not that it
        // is on disk.
        if (value == null) return false;
        try {
            SharedPreferences.Editor ed = act.getSharedPreferences("mg_emu", Context.MODE_PRIVATE).edit();
            if ("profile".equals(key)) ed.putString("profile", value).apply();
            else if ("resolution".equals(key)) ed.putString("resolution", value).apply();
            else if ("debug".equals(key)) ed.putBoolean("debug", "1".equals(value) || "true".equals(value)).apply();
            else if ("tweaks".equals(key)) {
                // ajustes por juego; vacío o "{}" los borra
                String v = value.trim();
                // Whitespace-only text or "{}" removes the entry. Any other value is stored
                // untrimmed.
                if (v.isEmpty() || v.equals("{}")) ed.remove("tweaks").apply();
                else ed.putString("tweaks", value).apply();
            }
            else return false;
            return true;
        } catch (Exception e) { return false; }
    }

    /** Abre una app local DENTRO del emulador (Caltania). */
    @JavascriptInterface
    public boolean openGame(final String gameKey, final String relExe) {
        final File root;
        // An invalid key gets the same "executable not found" message as a missing file.
        try { root = gameRoot(gameKey); }
        catch (Exception e) {
            emitError("launch", "No se encontró el ejecutable del juego. Instalalo de nuevo.");
            return false;
        }
        final File dir = new File(root, gameKey);
        // Forward slashes become the platform separator. An empty relExe makes exe the game folder
        // itself, which fails isFile.
        final String path = (relExe == null || relExe.length() == 0) ? "" : relExe.replace("/", File.separator);
        final File exe = new File(dir, path);
        // isInside keeps relExe inside the game folder, so "../x" is rejected even when that file
        // exists.
        if (!exe.isFile() || !isInside(dir, exe)) {
            emitError("launch", "No se encontró el ejecutable del juego. Instalalo de nuevo.");
            return false;
        }
        // Checked after validation, so rejected requests never take the busy flag. The true return
        // only means the worker started; the outcome arrives as a "launch" event.
        if (busy) { emitError("launch", "Ya hay una tarea en curso. Esperá a que termine."); return false; }
        busy = true;
        new Thread(new Runnable() {
            @Override public void run() {
                PowerManager.WakeLock wl = null;
                try {
                    PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MG:launch");
                    // The wake lock releases itself after 60 minutes even if the finally block
                    // never runs.
                    wl.acquire(60L * 60L * 1000L);
                } catch (Exception ignored) {}
                try {
                    // 1) Asegurar el motor de sistema. Primera vez tarda.
                    if (!EmulatorHost.isSystemReady(act)) {
                        emitEngine(0, "Preparando el emulador (solo la primera vez)...");
                        String serr = installSystem();
                        // The early return still runs the finally block, so busy is cleared and
                        // the wake lock released.
                        if (serr != null) { emitError("launch", serr); return; }
                    }
                    // 2) Contenedor del juego.
                    emitEngine(100, "Preparando el entorno del juego...");
                    // Blocks for up to 10 minutes; null covers both a reported error and a
                    // timeout.
                    Container c = createContainer();
                    if (c == null) { emitError("launch", "No se pudo preparar el entorno del juego."); return; }
                    // 3) Lanzar el juego
                    EmulatorHost.launch(act, c, exe);
                    JSONObject o = new JSONObject();
                    o.put("ok", true);
                    o.put("path", exe.getAbsolutePath());
                    emit("launch", o);
                } catch (Exception e) {
                    emitError("launch", String.valueOf(e.getMessage()));
                } finally {
                    busy = false;
                    if (wl != null) try { wl.release(); } catch (Exception ignored) {}
                }
            }
        }).start();
        return true;
    }

    /** Instala el motor de sistema (bloqueante; llamar desde worker). @return null si ok, o el error. */
    private String installSystem() throws InterruptedException {
        // Turns the callback API into a blocking call. The latch makes the callback's write to
        // err[0] visible to this thread after await returns; null means success.
        final CountDownLatch latch = new CountDownLatch(1);
        final String[] err = new String[1];
        EmulatorHost.installSystem(act, new EmulatorHost.InstallCallback() {
            @Override public void onProgress(int pct, String message) { emitEngine(pct, message); }
            @Override public void onResult(boolean success, String message) {
                if (!success) err[0] = (message == null) ? "No se pudo preparar el emulador." : message;
                latch.countDown();
            }
        });
        // After 45 minutes a timeout message is returned; a callback that arrives later only
        // changes the local array.
        if (!latch.await(45, TimeUnit.MINUTES)) return "El emulador tardó demasiado en prepararse.";
        return err[0];
    }

    /** Crea/asegura el contenedor (bloqueante; llamar desde worker). @return el Container o null. */
    private Container createContainer() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Container[] box = new Container[1];
        EmulatorHost.ensureContainer(act, new EmulatorHost.ContainerCallback() {
            @Override public void onResult(Container container, String error) { box[0] = container; latch.countDown(); }
        });
        // The await result and the callback's error text are ignored. If no callback arrives
        // within 10 minutes, box[0] is still null and the caller shows its generic message.
        latch.await(10, TimeUnit.MINUTES);
        return box[0];
    }

    /** Progreso del motor de sistema (instalación del emulador). */
    private void emitEngine(int pct, String message) {
        try {
            JSONObject o = new JSONObject();
            o.put("step", "engine");
            o.put("pct", pct);
            o.put("message", message == null ? "" : message);
            emit("progress", o);
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public boolean isInstalled(String gameKey) {
        // The marker is written only after every entry is extracted, and installGame deletes the
        // old folder first, so an interrupted install reads as not installed.
        try { return new File(new File(gameRoot(gameKey), gameKey), ".mg_installed").isFile(); }
        catch (Exception e) { return false; }
    }

    @JavascriptInterface
    public String installedInfo(String gameKey) {
        try {
            File marker = new File(new File(gameRoot(gameKey), gameKey), ".mg_installed");
            // Reads the one-line JSON written by unzip, for example {"key":"abc","bytes":123}.
            // Lines are joined without newlines, and a missing marker or any error gives "".
            if (!marker.isFile()) return "";
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(marker), "UTF-8"));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = r.readLine()) != null) sb.append(line);
            r.close();
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    @JavascriptInterface
    public void cancelInstall() { cancelRequested = true; }

    @JavascriptInterface
    public boolean isBusy() { return busy; }

    @JavascriptInterface
    public boolean deleteGame(String gameKey) {
        // Deletes the whole per-key root, including a leftover ZIP or ".part" file. Failed
        // deletions are ignored, so false means only an invalid key.
        try { deleteRecursive(gameRoot(gameKey)); return true; }
        catch (Exception e) { return false; }
    }

    /**
     * Children are removed first because a directory must be empty before delete succeeds.
     * listFiles returns null on an I/O error, and that subtree is then skipped.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        f.delete();
    }

    @JavascriptInterface
    public void installGame(final String gameKey, final String url, final long expectedBytes) {
        // Results come only as events; rejections for a running task or missing permission arrive
        // as "error" before any worker starts.
        if (busy) { emitError("error", "Ya hay una instalación en curso."); return; }
        if (!hasStorage()) { emitError("error", "Falta el permiso de almacenamiento."); return; }
        busy = true;
        // Clears an earlier cancel so it cannot abort this new install.
        cancelRequested = false;
        new Thread(new Runnable() {
            @Override public void run() {
                File zip = null;
                PowerManager.WakeLock wl = null;
                try {
                    // Mantener la CPU despierta (y por tanto la descarga) si se apaga la pantalla.
                    PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MG:install");
                    // The lock is capped at 4 hours so a stuck worker cannot keep the CPU awake
                    // forever.
                    wl.acquire(4L * 60L * 60L * 1000L); // máx 4 h
                } catch (Exception ignored) {}
                try {
                    File root = gameRoot(gameKey);
                    File dir = new File(root, gameKey);
                    // Removes the previous extraction and its marker, so isInstalled is false
                    // until this install finishes.
                    deleteRecursive(dir); // reinstalación limpia
                    if (!root.exists() && !root.mkdirs()) {
                        throw new Exception("No se pudo crear la carpeta de destino.");
                    }
                    // The ZIP sits in root, beside dir, so it is outside the tree that gets
                    // extracted and deleted.
                    zip = new File(root, "_" + gameKey + ".zip");

                    // 1) Descargar con progreso.
                    emitProgress("download", 0, 0, "Conectando con el servidor...");
                    download(url, zip, expectedBytes);
                    // Catches a cancel that arrives after the last chunk was read.
                    if (cancelRequested) throw new Exception("Instalación cancelada.");

                    // 2) Extraer con progreso
                    emitProgress("unzip", 0, 0, "Instalando los archivos del juego...");
                    // written is the total of uncompressed entry bytes, not the ZIP size.
                    long written = unzip(zip, dir);

                    // 3) Borrar el ZIP
                    zip.delete();

                    JSONObject o = new JSONObject();
                    o.put("ok", true);
                    o.put("key", gameKey);
                    o.put("dir", dir.getAbsolutePath());
                    o.put("bytes", written);
                    emit("done", o);
                } catch (Exception e) {
                    emitError("error", String.valueOf(e.getMessage()));
                    // After a failure the ZIP goes, but files already extracted stay in dir
                    // without a marker.
                    if (zip != null) zip.delete();
                } finally {
                    busy = false;
                    if (wl != null) { try { wl.release(); } catch (Exception ignored) {} }
                }
            }
        }).start();
    }

    /**
     * One timestamp serves every step, so a "download" event can suppress an "unzip" event that
     * follows soon after.
     */
    private volatile long lastEmit = 0;
    private void emitProgress(String step, long done, long total, String message) {
        // Throttle: como mucho un evento cada 700 ms (el último siempre va)
        long now = System.currentTimeMillis();
        // An event goes out when it is final (total > 0 and done >= total) or when 700 ms have
        // passed since the last one. Calls with total 0 or -1 are therefore always throttled,
        // including the starting messages.
        if (!((total > 0 && done >= total) || (now - lastEmit) >= 700)) return;
        lastEmit = now;
        try {
            JSONObject o = new JSONObject();
            o.put("step", step);
            o.put("done", done);
            o.put("total", total);
            o.put("message", message == null ? "" : message);
            // Integer percent: 50 MB of 200 MB gives 25, and a total of 0 or less reports 0.
            o.put("pct", total > 0 ? (int) ((done * 100L) / total) : 0);
            emit("progress", o);
        } catch (Exception ignored) {}
    }

    private void download(String urlStr, File outFile, long expectedTotal) throws Exception {
        // Data goes to a ".part" file, so outFile only exists after a download completes and
        // passes the size check.
        File part = new File(outFile.getAbsolutePath() + ".part");
        HttpURLConnection con = null;
        try {
            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(20000);
            con.setReadTimeout(60000);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("User-Agent", "MGLauncher-Android/" + MainActivity.APP_VERSION);
            int code = con.getResponseCode();
            // Any status outside 200–299 fails the install with the code in the message.
            if (code < 200 || code >= 300) throw new Exception("El servidor respondió " + code);
            // getContentLength returns -1 when the length is unknown or above Integer.MAX_VALUE,
            // so the caller's expected size is used instead.
            long total = con.getContentLength();
            if (total <= 0) total = expectedTotal;
            InputStream in = new BufferedInputStream(con.getInputStream(), DOWNLOAD_BUF);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(part), FILE_BUF);
            byte[] buf = new byte[DOWNLOAD_BUF];
            long done = 0;
            int n;
            String liveMsg = "Descargando el juego...";
            try {
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    if (cancelRequested) {
                        // Cancelling removes the partial file; the finally block then closes the
                        // streams again, with any errors ignored.
                        in.close(); out.close(); part.delete();
                        throw new Exception("Instalación cancelada.");
                    }
                    out.write(buf, 0, n);
                    done += n;
                    // El mensaje lleva el % y los MB, no solo la barra.
                    // emitProgress ya limita los eventos (~1.4/seg).
                    if (total > 0) {
                        // With done 104,857,600 and total 419,430,400 this shows "25% (100 / 400
                        // MB)"; >> 20 divides by 1,048,576.
                        long pct = (done * 100L) / total;
                        liveMsg = "Descargando el juego... " + pct + "% ("
                                + (done >> 20) + " / " + (total >> 20) + " MB)";
                    }
                    emitProgress("download", done, total, liveMsg);
                }
                out.flush();
            } finally {
                try { out.close(); } catch (Exception ignored) {}
                try { in.close(); } catch (Exception ignored) {}
            }
            // Verificación de integridad por tamaño (si se conoce)
            if (expectedTotal > 0 && part.length() != expectedTotal) {
                long got = part.length();
                part.delete();
                throw new Exception("La descarga quedó incompleta (" + got
                        + "/" + expectedTotal + " bytes). Probá de nuevo.");
            }
            // The old target is deleted first because renameTo may fail when the destination
            // exists.
            if (outFile.exists()) outFile.delete();
            if (!part.renameTo(outFile)) throw new Exception("No se pudo guardar el archivo descargado.");
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * done counts uncompressed bytes; the ZIP's size (totalIn) is used only for the final 100%
     * event.
     */
    private long unzip(File zip, File destDir) throws Exception {
        if (!destDir.exists() && !destDir.mkdirs()) throw new Exception("No se pudo crear la carpeta del juego.");
        long totalIn = zip.length();
        long done = 0;
        String base = destDir.getCanonicalPath();
        ZipFile zf = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                if (cancelRequested) throw new Exception("Instalación cancelada.");
                ZipEntry e = en.nextElement();
                // Backslashes are turned into slashes so Windows-style names create subfolders.
                String name = e.getName().replace("\\", "/");
                File out = new File(destDir, name);
                // Ninguna entrada puede escribir fuera de la carpeta del juego
                String outPath = out.getCanonicalPath();
                // Any entry that resolves outside destDir, such as "../x", fails the whole
                // install. Resolving to destDir itself, as "./" does, is allowed.
                if (!outPath.equals(base) && !outPath.startsWith(base + File.separator)) {
                    throw new Exception("El ZIP contiene rutas inválidas.");
                }
                if (e.isDirectory()) { out.mkdirs(); continue; }
                File parent = out.getParentFile();
                // Parents are created here because an archive may list files without their
                // directory entries.
                if (parent != null && !parent.exists()) parent.mkdirs();
                InputStream in = new BufferedInputStream(zf.getInputStream(e), FILE_BUF);
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out), FILE_BUF);
                byte[] buf = new byte[FILE_BUF];
                int n;
                try {
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        done += n;
                    }
                    os.flush();
                } finally {
                    try { os.close(); } catch (Exception ignored) {}
                    try { in.close(); } catch (Exception ignored) {}
                }
                // Total -1 keeps pct at 0 and leaves these per-entry events to the throttle.
                emitProgress("unzip", done, -1, "Instalando los archivos del juego...");
            }
        } finally {
            zf.close();
        }
        // Marca de instalación con la clave y el tamaño
        File marker = new File(destDir, ".mg_installed");
        OutputStream mo = new FileOutputStream(marker);
        String json = "{\"key\":\"" + destDir.getName() + "\",\"bytes\":" + done + "}";
        mo.write(json.getBytes("UTF-8"));
        mo.close();
        // Passing totalIn as both done and total makes this a final event, so the throttle always
        // lets it through.
        emitProgress("unzip", totalIn, totalIn, "Instalación completa.");
        return done;
    }

    @JavascriptInterface
    public String sha256(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream in = new BufferedInputStream(new FileInputStream(path), FILE_BUF);
            byte[] buf = new byte[FILE_BUF];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            in.close();
            StringBuilder sb = new StringBuilder();
            // %02x on a negative byte prints its unsigned value, so (byte) -1 becomes "ff".
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Returns true unconditionally without checking anything.
     */
    @JavascriptInterface
    public boolean hasCaltania() { return true; }
}
