/*
 * Drives the bridge's install, delete, device, storage, link and hashing calls the way the page
 * would, serving game ZIPs from a JDK HttpServer on a free local port. Install calls return at
 * once and report through page events, so each check waits with await for a done or error event
 * and then inspects the files under the shared Downloads folder. Storage access is switched
 * through the shadowed AppOpsManager, and started activities are read back from the shadow
 * activity in start order.
 */
package com.mg.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The bridge's game and device jobs, called as the page would. */
public class GameBridgeTest extends BridgeTestBase {
    private HttpServer server;
    /**
     * One-shot gate for /slow.zip: a request there blocks until countDown, which keeps an install
     * busy for as long as a test needs. It is never reset, so once released, every later slow
     * request passes straight through.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /** Serves body at /game.zip with the given status; /slow.zip waits for release first. */
    private String serve(final int status, final byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) {
                try {
                    if (ex.getRequestURI().getPath().equals("/slow.zip")) release.await();
                    // Every path gets the same status and body; only the wait differs. A length of
                    // 0 would switch the JDK server to chunked transfer, but every body used here
                    // has at least one byte.
                    ex.sendResponseHeaders(status, body.length);
                    OutputStream out = ex.getResponseBody();
                    out.write(body);
                    out.close();
                } catch (Exception ignored) {}
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // Opens the gate before stopping, so a handler still blocked on /slow.zip can finish
        // instead of hanging its thread; stop(0) does not wait for it.
        release.countDown();
        if (server != null) server.stop(0);
    }

    /**
     * Builds a ZIP in memory from alternating name and text pairs; a name ending in / with empty
     * text makes a directory entry, and an odd argument count throws on the missing text.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * The folder each game is expected to own: the download lands in it as _<key>.zip and is
     * unpacked into its <key> subfolder.
     */
    private File gameRoot(String key) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiroGames/" + key);
    }

    /**
     * The uid and package must be the app's own for the bridge's check to see the mode;
     * MODE_ERRORED makes the all-files check fail outright.
     */
    private void allowStorage(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void installsAGameFromItsZip() throws Exception {
        // readme.txt lies outside the chess folder, and the expected 6 bytes are MZ (2) plus hola
        // (4), so the total counts every unpacked file; the directory entry adds 0.
        byte[] body = zip("chess/", "", "chess/chess.exe", "MZ", "readme.txt", "hola");
        String url = serve(200, body) + "game.zip";
        assertFalse(bridge.isInstalled("chess"));
        assertEquals("", bridge.installedInfo("chess"));

        // installGame returns before the work ends, so isBusy is still true here; results come
        // back as page events posted to the main looper.
        bridge.installGame("chess", url, body.length);
        assertTrue(bridge.isBusy());
        JSONObject done = await("done");
        assertTrue(done.getBoolean("ok"));
        assertEquals("chess", done.getString("key"));
        File dir = new File(gameRoot("chess"), "chess");
        assertEquals(dir.getAbsolutePath(), done.getString("dir"));
        assertEquals(6, done.getLong("bytes"));
        // Progress events are expected to run from the download step to the unzip step, in that
        // order.
        assertEquals("download", events("progress").get(0).getString("step"));
        assertEquals("unzip", events("progress").get(events("progress").size() - 1).getString("step"));
        assertEquals("MZ", new String(java.nio.file.Files.readAllBytes(new File(dir, "chess/chess.exe").toPath())));
        // The temporary download is expected to be removed once unpacked.
        assertFalse(new File(gameRoot("chess"), "_chess.zip").exists());
        assertFalse(bridge.isBusy());

        assertTrue(bridge.isInstalled("chess"));
        // installedInfo goes from empty text before installing to a small JSON of the key and byte
        // total after.
        assertEquals("{\"key\":\"chess\",\"bytes\":6}", bridge.installedInfo("chess"));
        assertTrue(bridge.deleteGame("chess"));
        assertFalse(gameRoot("chess").exists());
        assertFalse(bridge.isInstalled("chess"));
        // A key with a parent-directory step is refused by both calls.
        assertFalse(bridge.deleteGame("../x"));
        assertFalse(bridge.isInstalled("../x"));
    }

    @Test
    public void installErrorsReachThePage() throws Exception {
        allowStorage(false);
        // The URL never has to answer: the missing storage grant is expected to be the reported
        // error.
        bridge.installGame("chess", "http://127.0.0.1:9/game.zip", 0);
        assertEquals("Falta el permiso de almacenamiento.", await("error").getString("error"));
        allowStorage(true);

        byte[] body = zip("chess.exe", "MZ");
        String base = serve(200, body);
        // Announcing one byte more than is served leaves the download short; a body of n bytes
        // announced as n+1 gives an error beginning with (n/.
        bridge.installGame("chess", base + "game.zip", body.length + 1);
        assertTrue(await("error").getString("error").startsWith("La descarga quedó incompleta (" + body.length + "/"));
        // list() would throw on a missing folder, so this proves the game folder stays but is
        // emptied after the failed download.
        assertEquals(0, gameRoot("chess").list().length);

        // A negative size is accepted as no expected size, and this install succeeds; the bad ZIP
        // after it must then leave the game uninstalled, as the isInstalled check below shows.
        bridge.installGame("chess", base + "game.zip", -1);
        await("done");
        server.stop(0);
        // An entry named ../evil.txt would land in the game root beside the extract folder; the
        // whole ZIP is expected to be rejected with nothing written there.
        byte[] evil = zip("../evil.txt", "x");
        base = serve(200, evil);
        bridge.installGame("chess", base + "game.zip", evil.length);
        assertEquals("El ZIP contiene rutas inválidas.", await("error").getString("error"));
        assertFalse(new File(gameRoot("chess"), "evil.txt").exists());
        assertFalse(bridge.isInstalled("chess"));

        server.stop(0);
        // From here every path answers 404, /slow.zip too once released.
        base = serve(404, new byte[1]);
        bridge.installGame("chess", base + "game.zip", 0);
        assertEquals("El servidor respondió 404", await("error").getString("error"));

        // The first slow install holds the busy state while blocked on the gate, so the second
        // call is refused at once; after the release the first one ends with the 404.
        bridge.installGame("chess", base + "slow.zip", 0);
        bridge.installGame("chess", base + "slow.zip", 0);
        assertEquals("Ya hay una instalación en curso.", await("error").getString("error"));
        assertTrue(bridge.isBusy());
        release.countDown();
        assertEquals("El servidor respondió 404", await("error").getString("error"));
    }

    @Test
    public void cancellingStopsTheDownload() throws Exception {
        String base = serve(200, zip("chess.exe", "MZ"));
        bridge.installGame("chess", base + "slow.zip", 0);
        // Cancels while the request is still blocked; after the release the worker is expected to
        // report the cancel as an error, leave the folder empty and go idle.
        bridge.cancelInstall();
        release.countDown();
        assertEquals("Instalación cancelada.", await("error").getString("error"));
        assertEquals(0, gameRoot("chess").list().length);
        assertFalse(bridge.isBusy());
    }

    @Test
    public void reportsTheDevice() throws Exception {
        // The shadowed SoC fields are expected to come back joined by one space, and this
        // manufacturer to set the adreno flag.
        ShadowBuild.setSystemOnChipManufacturer("Qualcomm");
        ShadowBuild.setSystemOnChipModel("SM8550");
        JSONObject info = new JSONObject(bridge.deviceInfo());
        assertEquals("Qualcomm SM8550", info.getString("soc"));
        assertTrue(info.getBoolean("adreno"));
        for (String key : new String[]{"sdk", "manufacturer", "model", "ramGB", "freeGB", "storage", "engine"}) {
            assertTrue(key, info.has(key));
        }
        // No error key is expected when gathering the device info succeeds.
        assertNull(info.opt("error"));
        assertTrue(bridge.hasCaltania());
    }

    @Test
    public void storageFollowsTheAllFilesGrant() {
        allowStorage(false);
        assertFalse(bridge.hasStorage());
        bridge.requestStorage();
        // requestStorage is expected to open the system all-files-access screen for this app's own
        // package URI.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:com.mg.launcher"), settings.getData());
        allowStorage(true);
        assertTrue(bridge.hasStorage());
    }

    @Test
    public void opensLinksAndMoonlight() {
        assertTrue(bridge.openUrl("https://example.com/juego"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/juego", view.getDataString());

        // Before the package is installed, launching fails even with empty ids.
        assertFalse(bridge.hasMoonlight());
        assertFalse(bridge.launchMoonlight("", null));
        PackageInfo moonlight = new PackageInfo();
        moonlight.packageName = "com.limelight";
        shadowOf(activity.getPackageManager()).installPackage(moonlight);
        assertTrue(bridge.hasMoonlight());

        // Spaces around the host id are trimmed before it goes into the UUID extra; with both ids
        // given, the launch targets the shortcut trampoline activity.
        assertTrue(bridge.launchMoonlight(" 1234-ab ", "7"));
        Intent trampoline = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.limelight.ShortcutTrampoline", trampoline.getComponent().getClassName());
        assertEquals("1234-ab", trampoline.getStringExtra("UUID"));
        assertEquals("7", trampoline.getStringExtra("AppId"));

        // With empty ids the bridge falls back to the package's launcher activity, which only
        // resolves once this ResolveInfo is registered with the shadow package manager.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.limelight");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "com.limelight";
        launcher.activityInfo.name = "com.limelight.PcView";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(main, launcher);
        assertTrue(bridge.launchMoonlight("", ""));
        assertEquals("com.limelight.PcView", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hashesFiles() throws Exception {
        File f = new File(activity.getFilesDir(), "abc.txt");
        FileOutputStream out = new FileOutputStream(f);
        out.write("abc".getBytes("UTF-8"));
        out.close();
        // The expected lowercase hex SHA-256 of the three bytes abc; a missing file gives empty
        // text, not an exception.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", bridge.sha256(f.getPath()));
        assertEquals("", bridge.sha256(new File(activity.getFilesDir(), "none").getPath()));
    }
}
