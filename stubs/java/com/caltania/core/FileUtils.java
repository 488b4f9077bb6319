/* Stand-in for the bundled emulator's file helpers: the one EmulatorHost calls. */
package com.caltania.core;

import java.io.File;

public final class FileUtils {
    private FileUtils() {}

    /** Deletes a file or a whole folder tree; links are removed, not followed. */
    public static boolean delete(File file) {
        if (file == null) return false;
        File[] children = java.nio.file.Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) for (File child : children) delete(child);
        return file.delete();
    }
}
