/*
 * Stand-in for the bundled emulator's root filesystem: the system's root folder "rootfs" in the
 * app's files folder, valid once installSystem has written its version file there.
 */
package com.caltania.xenvironment;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class RootFS {
    private final File rootDir;

    private RootFS(File rootDir) { this.rootDir = rootDir; }

    public static RootFS find(Context ctx) {
        return new RootFS(new File(ctx.getFilesDir(), "rootfs"));
    }

    public File getRootDir() { return rootDir; }

    private File versionFile() { return new File(rootDir, ".rfs_version"); }

    public boolean isValid() {
        return rootDir.isDirectory() && versionFile().isFile();
    }

    /** The installed system's version, 0 when none was written. */
    public int getVersion() {
        try {
            return Integer.parseInt(new String(Files.readAllBytes(versionFile().toPath()),
                    StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public void createRFSVersionFile(int version) throws IOException {
        FileWriter w = new FileWriter(versionFile());
        try {
            w.write(String.valueOf(version));
        } finally {
            w.close();
        }
    }
}
