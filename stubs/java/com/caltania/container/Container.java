/*
 * Stand-in for the bundled emulator's container: its settings kept as JSON in container.json
 * inside the container's own folder (see ContainerManager). Only the members EmulatorHost calls.
 */
package com.caltania.container;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Container {
    public final int id;
    private final File dir;
    private final JSONObject data;

    Container(int id, File dir, JSONObject data) {
        this.id = id;
        this.dir = dir;
        this.data = data;
    }

    public String getName() { return data.optString("name", ""); }

    public String getScreenSize() { return data.optString("screenSize", ""); }
    public void setScreenSize(String value) { set("screenSize", value); }

    public String getEnvVars() { return data.optString("envVars", ""); }
    public void setEnvVars(String value) { set("envVars", value); }

    public byte getStartupSelection() { return (byte) data.optInt("startupSelection", 0); }
    public void setStartupSelection(byte value) { set("startupSelection", (int) value); }

    public String getBox64Preset() { return data.optString("box64Preset", ""); }
    public void setBox64Preset(String value) { set("box64Preset", value); }

    public String getGraphicsDriver() { return data.optString("graphicsDriver", ""); }
    public void setGraphicsDriver(String value) { set("graphicsDriver", value); }
    public void setGraphicsDriverConfig(String value) { set("graphicsDriverConfig", value); }

    public String getDXWrapper() { return data.optString("dxwrapper", ""); }
    public void setDXWrapper(String value) { set("dxwrapper", value); }

    public String getDXWrapperConfig() { return data.optString("dxwrapperConfig", ""); }
    public void setDXWrapperConfig(String value) { set("dxwrapperConfig", value); }

    /** Empty when the container names no Wine build of its own (it runs the system's). */
    public String getWineVersion() { return data.optString("wineVersion", ""); }

    public String getExtra(String key) {
        JSONObject extras = data.optJSONObject("extraData");
        return extras == null ? "" : extras.optString(key, "");
    }

    /** A null value removes the key. */
    public void putExtra(String key, String value) {
        JSONObject extras = data.optJSONObject("extraData");
        if (extras == null) extras = new JSONObject();
        if (value == null) extras.remove(key);
        else set(extras, key, value);
        set("extraData", extras);
    }

    public void saveData() {
        try {
            write(new File(dir, ContainerManager.DATA_FILE), data);
        } catch (IOException ignored) {
        }
    }

    static void write(File file, JSONObject data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    private void set(String key, Object value) { set(data, key, value); }

    private static void set(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
