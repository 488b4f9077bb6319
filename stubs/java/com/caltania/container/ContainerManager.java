/*
 * Stand-in for the bundled emulator's container manager: one folder per container under the app's
 * private "containers" folder, named by the container's int id, holding container.json.
 */
package com.caltania.container;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContainerManager {
    static final String DATA_FILE = "container.json";
    private final File baseDir;

    public ContainerManager(Context ctx) {
        baseDir = new File(ctx.getFilesDir(), "containers");
    }

    /** Every saved container, by id; unreadable ones are left out. */
    public List<Container> getContainers() {
        List<Container> containers = new ArrayList<>();
        File[] dirs = baseDir.listFiles();
        if (dirs == null) return containers;
        for (File dir : dirs) {
            try {
                int id = Integer.parseInt(dir.getName());
                byte[] json = Files.readAllBytes(new File(dir, DATA_FILE).toPath());
                containers.add(new Container(id, dir, new JSONObject(new String(json, StandardCharsets.UTF_8))));
            } catch (Exception ignored) {
            }
        }
        Collections.sort(containers, new Comparator<Container>() {
            @Override public int compare(Container a, Container b) { return Integer.compare(a.id, b.id); }
        });
        return containers;
    }

    /** Stores a new container with the next free id; null when it can't be written. */
    public Container createContainer(JSONObject data) {
        int id = 1;
        for (Container container : getContainers()) id = Math.max(id, container.id + 1);
        File dir = new File(baseDir, String.valueOf(id));
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            data.put("id", id);
            Container.write(new File(dir, DATA_FILE), data);
            return new Container(id, dir, data);
        } catch (Exception e) {
            return null;
        }
    }
}
