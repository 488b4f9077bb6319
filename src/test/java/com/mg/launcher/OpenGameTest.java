/*
 * Exercises opening a game through the bridge and the static EmulatorHost calls the emulator
 * display depends on: installing the emulator system into files/rootfs on first use, creating or
 * reusing a single container, applying saved emulator options to it, writing the run log and
 * taking process snapshots. Asynchronous calls answer through callbacks or page events, so each
 * helper runs idleStep until its result arrives or 30 seconds pass. Container settings are checked
 * both through Container getters and by reading container.json directly.
 */
package com.mg.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;

import com.caltania.EmulatorHost;
import com.caltania.XServerDisplayActivity;
import com.caltania.container.Container;
import com.caltania.container.ContainerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

/** Opening a game in the emulator: MgNative.openGame through EmulatorHost, and the calls the display makes. */
public class OpenGameTest extends BridgeTestBase {

    /**
     * Creates an empty exe where the bridge is expected to look,
     * Downloads/MiroGames/<key>/<key>/<relExe>, making parent folders as needed.
     */
    private File game(String key, String relExe) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File exe = new File(downloads, "MiroGames/" + key + "/" + key + "/" + relExe);
        exe.getParentFile().mkdirs();
        exe.createNewFile();
        return exe;
    }

    /**
     * The system is expected to be installed into rootfs under the app's private files folder.
     */
    private File rootDir() { return new File(activity.getFilesDir(), "rootfs"); }

    /**
     * One-element arrays let the anonymous callback hand values back; done is kept apart from box
     * because the container can be null on error. The loop idles the main looper until the
     * callback has run.
     */
    private Container ensureContainer() throws Exception {
        final Container[] box = new Container[1];
        final boolean[] done = new boolean[1];
        EmulatorHost.ensureContainer(activity, new EmulatorHost.ContainerCallback() {
            @Override public void onResult(Container container, String error) { box[0] = container; done[0] = true; }
        });
        long end = System.currentTimeMillis() + 30000;
        while (!done[0]) idleStep(end, "container");
        return box[0];
    }

    /**
     * Success and error are joined into one string to wait on; true null means success with no
     * error message.
     */
    private void installSystem() throws Exception {
        final String[] result = new String[1];
        EmulatorHost.installSystem(activity, new EmulatorHost.InstallCallback() {
            @Override public void onProgress(int percent, String message) {}
            @Override public void onResult(boolean success, String error) { result[0] = success + " " + error; }
        });
        long end = System.currentTimeMillis() + 30000;
        while (result[0] == null) idleStep(end, "install result");
        assertEquals("true null", result[0]);
    }

    /**
     * Reads the saved file directly to reach fields the Container getters lack, such as
     * graphicsDriverConfig.
     */
    private JSONObject savedData(Container c) throws Exception {
        File json = new File(activity.getFilesDir(), "containers/" + c.id + "/container.json");
        return new JSONObject(new String(Files.readAllBytes(json.toPath()), "UTF-8"));
    }

    @Test
    public void opensAGameInstallingTheSystemTheFirstTimeOnly() throws Exception {
        File exe = game("zork", "bin/zork.exe");
        // Before the first open the system is not installed, and deviceInfo reports engine false.
        assertFalse(bridge.engineReady());
        assertFalse(new JSONObject(bridge.deviceInfo()).getBoolean("engine"));

        // openGame returns true once the task is started; the outcome arrives later as a launch
        // event.
        assertTrue(bridge.openGame("zork", "bin/zork.exe"));
        JSONObject launch = await("launch");
        assertTrue(launch.getBoolean("ok"));
        assertEquals(exe.getAbsolutePath(), launch.getString("path"));
        List<JSONObject> progress = events("progress");
        // The first open installs the system before anything else, so the first progress event is
        // the engine step with its first-time message.
        assertEquals("engine", progress.get(0).getString("step"));
        assertEquals("Preparando el emulador (solo la primera vez)...", progress.get(0).getString("message"));
        // Each open adds one progress event of its own after the install's, as the second open
        // below shows with just one, so the install's 100 percent is second-to-last.
        assertEquals(100, progress.get(progress.size() - 2).getInt("pct"));
        assertTrue(new File(rootDir(), "opt/wine/bin/wine").canExecute());
        assertTrue(bridge.engineReady());
        assertTrue(new JSONObject(bridge.deviceInfo()).getBoolean("engine"));

        Intent display = shadowOf(activity).getNextStartedActivity();
        assertEquals(XServerDisplayActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(exe.getAbsolutePath(), display.getStringExtra("exec_path"));
        int id = display.getIntExtra("container_id", -1);
        assertEquals(EmulatorHost.CONTAINER_NAME, new ContainerManager(activity).getContainers().get(0).getName());

        // PAGE is cleared so only this second run's events are counted.
        PAGE.clear();
        // Deleting etc/motd and finding it still absent afterwards shows the system was not
        // reinstalled on the second open.
        new File(rootDir(), "etc/motd").delete();
        assertTrue(bridge.openGame("zork", "bin/zork.exe"));
        assertTrue(await("launch").getBoolean("ok"));
        assertFalse(new File(rootDir(), "etc/motd").exists());
        assertEquals(1, events("progress").size());
        // The same container id and a count of one show the container is reused, not recreated.
        assertEquals(id, shadowOf(activity).getNextStartedActivity().getIntExtra("container_id", -1));
        assertEquals(1, new ContainerManager(activity).getContainers().size());
    }

    @Test
    public void refusesMissingGamesAndASecondTask() throws Exception {
        game("zork", "zork.exe");
        // An exe missing from an existing game folder is refused at once with false, and a launch
        // event carries the error.
        assertFalse(bridge.openGame("zork", "nope.exe"));
        assertEquals("No se encontró el ejecutable del juego. Instalalo de nuevo.", await("launch").getString("error"));
        assertFalse(bridge.openGame("../x", "zork.exe"));
        assertFalse(await("launch").getBoolean("ok"));

        // The first open starts a task; the second, made before it ends, is refused, so its error
        // event is taken first and the first task's success after it.
        assertTrue(bridge.openGame("zork", "zork.exe"));
        assertFalse(bridge.openGame("zork", "zork.exe"));
        assertEquals("Ya hay una tarea en curso. Esperá a que termine.", await("launch").getString("error"));
        assertTrue(await("launch").getBoolean("ok"));
    }

    @Test
    public void emulatorOptionsAreKeptAndAppliedToTheContainer() throws Exception {
        // Only known option names are accepted: an unknown name or a null value returns false.
        assertTrue(bridge.setEmuOption("profile", "balanced"));
        assertTrue(bridge.setEmuOption("resolution", "1024x768"));
        assertTrue(bridge.setEmuOption("debug", "true"));
        assertTrue(bridge.setEmuOption("tweaks", "{\"box64Preset\":\"CUSTOM\"}"));
        assertFalse(bridge.setEmuOption("volume", "3"));
        assertFalse(bridge.setEmuOption("profile", null));
        // debug comes back as a JSON boolean though it was set from the text true.
        JSONObject options = new JSONObject(bridge.emuOptions());
        assertEquals("balanced", options.getString("profile"));
        assertEquals("1024x768", options.getString("resolution"));
        assertTrue(options.getBoolean("debug"));

        // Saved options are applied when the container is ensured: the resolution becomes the
        // screen size and the tweaks JSON overrides the box64 preset.
        Container c = ensureContainer();
        assertEquals("1024x768", c.getScreenSize());
        assertEquals("vortek,zink", c.getGraphicsDriver());
        assertEquals("wined3d", c.getDXWrapper());
        assertEquals("CUSTOM", c.getBox64Preset());

        // Tweaks that are an empty object after trimming remove the stored key, and the preset
        // falls back to INTERMEDIATE under the balanced profile.
        assertTrue(bridge.setEmuOption("tweaks", " {} "));
        assertFalse(activity.getSharedPreferences("mg_emu", 0).contains("tweaks"));
        assertEquals("INTERMEDIATE", ensureContainer().getBox64Preset());
    }

    @Test
    public void settingsFollowTheProfileTheGpuAndTheTweaks() throws Exception {
        // A first container with no saved options is expected to hold the defaults checked below.
        Container c = ensureContainer();
        assertEquals("800x600", c.getScreenSize());
        assertEquals("vortek,gladio", c.getGraphicsDriver());
        assertEquals("dxvk", c.getDXWrapper());
        assertEquals("maxDeviceMemory=1024", c.getDXWrapperConfig());
        assertEquals("STABILITY", c.getBox64Preset());
        assertEquals(0, c.getStartupSelection());

        // A driver change clears the old driver's config; a wrapper change takes the profile's config.
        JSONObject saved = savedData(c).put("graphicsDriverConfig", "version=1");
        // The planted config is written straight into container.json because Container offers no
        // getter or other way to read it.
        FileWriter w = new FileWriter(new File(activity.getFilesDir(), "containers/" + c.id + "/container.json"));
        w.write(saved.toString());
        w.close();
        // Changing only the manufacturer string is expected to move the driver to turnip,gladio.
        ShadowBuild.setSystemOnChipManufacturer("QTI");
        bridge.setEmuOption("profile", "performance");
        bridge.setEmuOption("resolution", "1280X720");
        // startupSelection 258 is expected back as 2, what a byte cast keeps (258 - 256);
        // envVarsExtra is appended after the profile's own variables with one space.
        bridge.setEmuOption("tweaks", "{\"startupSelection\":258,\"envVarsExtra\":\"DXVK_HUD=1\",\"screenSize\":\"1280x720\"}");
        c = ensureContainer();
        JSONObject data = savedData(c);
        assertEquals("turnip,gladio", data.getString("graphicsDriver"));
        assertEquals("", data.getString("graphicsDriverConfig"));
        assertEquals("PERFORMANCE", data.getString("box64Preset"));
        assertEquals("", data.getString("dxwrapperConfig"));
        assertEquals(2, data.getInt("startupSelection"));
        assertEquals("1280x720", data.getString("screenSize"));
        assertTrue(data.getString("envVars").endsWith("vblank_mode=0 DXVK_HUD=1"));

        bridge.setEmuOption("profile", "balanced");
        // Tweaks that do not parse are ignored: the profile's wrapper config returns and the
        // screen falls back to 800x600, while the driver stays turnip,gladio with the same
        // manufacturer.
        bridge.setEmuOption("tweaks", "{not json");
        c = ensureContainer();
        assertEquals("dxvk", c.getDXWrapper());
        assertEquals("maxDeviceMemory=1024", c.getDXWrapperConfig());
        assertEquals("800x600", c.getScreenSize());
        assertEquals("turnip,gladio", c.getGraphicsDriver());

        // Changing only the manufacturer switches the wrapper to wined3d with a GL renderer
        // config.
        ShadowBuild.setSystemOnChipManufacturer("Mediatek");
        c = ensureContainer();
        assertEquals("wined3d", c.getDXWrapper());
        assertTrue(c.getDXWrapperConfig().startsWith("renderer=gl,csmt=0"));
        // Every ensure in this test updated one container rather than adding another.
        assertEquals(1, new ContainerManager(activity).getContainers().size());
    }

    @Test
    public void launchStartsAFreshLogAndMirrorsDebug() throws Exception {
        game("zork", "zork.exe");
        // No log exists before any run, and reading it gives empty text.
        assertFalse(bridge.hasEmuLog());
        assertEquals("", bridge.readEmuLog());
        // A line from an earlier run; the launch must start the log afresh, so it is gone
        // afterwards.
        EmulatorHost.log(activity, "old run");
        // The text 1 is accepted as debug on.
        bridge.setEmuOption("debug", "1");

        bridge.openGame("zork", "zork.exe");
        await("launch");
        assertTrue(bridge.hasEmuLog());
        String log = bridge.readEmuLog();
        // The log opens with its header and the launch settings, here the defaults 800x600 and
        // vortek,gladio.
        assertTrue(log.startsWith("=== MiroGames: iniciando emulador ===\nResolucion: 800x600 | Driver: vortek,gladio"));
        assertFalse(log.contains("old run"));
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(defaults.getBoolean("enable_wine_debug", false));
        assertEquals("err,fixme", defaults.getString("wine_debug_channels", ""));
        assertEquals(1, defaults.getInt("box64_logs", 0));
    }

    @Test
    public void logDropsNoiseStopsAtItsCapAndReadsTheTail() throws Exception {
        // Known signal-handler chatter and empty lines are dropped, so after these three calls no
        // log file exists at all.
        EmulatorHost.log(activity, "wine: sigaction handler for sig 17 set");
        EmulatorHost.log(activity, "Signal 17: si_addr=0");
        EmulatorHost.log(activity, "");
        assertFalse(EmulatorHost.logFile(activity).exists());
        // Each 1023-character line plus its newline adds 1024 bytes; all 513 lines go in, 525,312
        // bytes, and the next is dropped because the cap has been reached.
        char[] line = new char[1023];
        java.util.Arrays.fill(line, 'x');
        for (int i = 0; i < 513; i++) EmulatorHost.log(activity, new String(line));
        EmulatorHost.log(activity, "after the cap");
        assertEquals(513 * 1024L, EmulatorHost.logFile(activity).length());
        // readLog with 4 returns the last 4 characters: three x's and the newline.
        assertEquals("xxx\n", EmulatorHost.readLog(activity, 4));
    }

    /** Starts a process and waits until it runs the named program. */
    private static Process started(ProcessBuilder builder, String name) throws Exception {
        // Polls /proc/<pid>/comm up to 500 times, 10 ms apart (about 5 seconds), until the kernel
        // reports the name; it returns anyway after that, and it needs a Linux /proc.
        Process p = builder.start();
        File comm = new File("/proc/" + p.pid() + "/comm");
        for (int i = 0; i < 500 && !new String(Files.readAllBytes(comm.toPath())).trim().equals(name); i++) {
            Thread.sleep(10);
        }
        return p;
    }

    @Test
    public void theDisplaysCallsSeeWindowsDebugAndChildProcesses() throws Exception {
        // Debug starts off and follows the saved option the bridge writes.
        assertFalse(EmulatorHost.isDebugEnabled(activity));
        bridge.setEmuOption("debug", "true");
        assertTrue(EmulatorHost.isDebugEnabled(activity));

        // launch is expected to clear the mapped-window flag, so a new run starts with no window
        // seen.
        EmulatorHost.markWindowMapped();
        assertTrue(EmulatorHost.isWindowMapped());
        EmulatorHost.launch(activity, ensureContainer(), new File("game.exe"));
        assertFalse(EmulatorHost.isWindowMapped());

        // A copy of sleep named wineserver gives a process whose name the snapshot counts as Wine,
        // with no Wine installed.
        File wine = new File(Files.createTempDirectory("bin").toFile(), "wineserver");
        Files.copy(new File("/bin/sleep").toPath(), wine.toPath());
        wine.setExecutable(true);
        // A plain sleep is expected to be listed as a support process with its state letter and
        // memory in MB, alongside a note that no Wine or .exe process runs.
        Process support = started(new ProcessBuilder("sleep", "30"), "sleep");
        try {
            EmulatorHost.logProcessSnapshot(activity);
            String log = bridge.readEmuLog();
            assertTrue(log, log.matches("(?s).*\n    sleep \\[[RS]\\] \\d+ MB \\(box64/soporte\\)\n.*"));
            assertTrue(log.contains("(ningun proceso de Wine/.exe;"));

            Process guest = started(new ProcessBuilder(wine.getPath(), "30"), "wineserver");
            // The log is cleared first so this second snapshot is read alone.
            EmulatorHost.clearLog(activity);
            EmulatorHost.logProcessSnapshot(activity);
            log = bridge.readEmuLog();
            // guest is destroyed right after reading, before the assertions, so a failing check
            // cannot leave it running.
            guest.destroy();
            assertTrue(log, log.matches("(?s).*\n    wineserver \\[[RS]\\] \\d+ MB\n.*"));
            assertFalse(log.contains("ningun proceso"));
        } finally {
            support.destroy();
        }
    }

    @Test
    public void reinstallKeepsUserDataAndMarksOldContainers() throws Exception {
        // Installs once, then plants user data, an extra wine build, a stray file and three
        // containers with different rfsVersion values before installing again.
        installSystem();
        File root = rootDir();
        assertTrue(new File(root, "home/user/save.dat").getParentFile().mkdirs());
        new File(root, "home/user/save.dat").createNewFile();
        new File(root, "opt/installed-wine/proton").mkdirs();
        new File(root, "stale.txt").createNewFile();
        ContainerManager manager = new ContainerManager(activity);
        Container old = manager.createContainer(new JSONObject("{\"name\":\"old\",\"extraData\":{\"rfsVersion\":\"16\"}}"));
        Container recent = manager.createContainer(new JSONObject("{\"name\":\"recent\",\"extraData\":{\"rfsVersion\":\"17\"}}"));
        Container custom = manager.createContainer(new JSONObject(
                "{\"name\":\"custom\",\"wineVersion\":\"proton\",\"extraData\":{\"rfsVersion\":\"10\"}}"));

        // The reinstall keeps home/user and opt/installed-wine, removes other stray files and
        // restores the system files.
        installSystem();
        assertTrue(new File(root, "home/user/save.dat").isFile());
        assertTrue(new File(root, "opt/installed-wine/proton").isDirectory());
        assertFalse(new File(root, "stale.txt").exists());
        assertTrue(new File(root, "opt/wine/bin/wine").isFile());
        assertTrue(EmulatorHost.isSystemReady(activity));
        List<Container> containers = new ContainerManager(activity).getContainers();
        // The test takes the list in creation order: only old, on rfsVersion 16 with the system
        // wine, is flagged; recent on 17 and custom, with its own wine build, are not.
        assertEquals("t", containers.get(0).getExtra("wineprefixNeedsUpdate"));
        assertEquals("", containers.get(1).getExtra("wineprefixNeedsUpdate"));
        assertEquals("", containers.get(2).getExtra("wineprefixNeedsUpdate"));
        for (Container c : containers) assertEquals("", c.getExtra("rfsVersion"));
        // rfsVersion must be gone from the saved file, not merely empty: getExtra gives empty text
        // for a missing key too, so only the raw JSON tells the two apart.
        assertNull(savedData(containers.get(0)).getJSONObject("extraData").opt("rfsVersion"));
    }
}
