/*
 * Stand-in for the bundled emulator's archive helpers: reads a zstd-compressed tar from the app's
 * assets (zstd-jni and commons-compress) and extracts it into a folder.
 */
package com.caltania.core;

import android.content.Context;

import com.github.luben.zstd.ZstdInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TarCompressorUtils {
    private TarCompressorUtils() {}

    public enum Type { ZSTD }

    public interface OnExtractFileListener {
        /** Gets each entry's path and size; returns where to write it, or null to skip it. */
        File onExtractFile(File destination, long size);
    }

    /** The total size of the files in the archive, 0 when it can't be read. */
    public static long getContentLength(Type type, Context ctx, String assetFile, File destination) {
        long total = 0;
        try {
            TarArchiveInputStream tar = open(ctx, assetFile);
            try {
                TarArchiveEntry entry;
                while ((entry = tar.getNextEntry()) != null) total += entry.getSize();
            } finally {
                tar.close();
            }
        } catch (IOException e) {
            return 0;
        }
        return total;
    }

    public static boolean extract(Type type, Context ctx, String assetFile, File destination,
                                  OnExtractFileListener listener) {
        try {
            String base = destination.getCanonicalPath() + File.separator;
            TarArchiveInputStream tar = open(ctx, assetFile);
            try {
                TarArchiveEntry entry;
                byte[] buf = new byte[64 * 1024];
                while ((entry = tar.getNextEntry()) != null) {
                    File file = new File(destination, entry.getName());
                    if (!(file.getCanonicalPath() + File.separator).startsWith(base)) return false;
                    if (listener != null) file = listener.onExtractFile(file, entry.getSize());
                    if (file == null) continue;
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int n;
                        while ((n = tar.read(buf)) > 0) out.write(buf, 0, n);
                    } finally {
                        out.close();
                    }
                    if ((entry.getMode() & 0100) != 0) file.setExecutable(true, false);
                }
            } finally {
                tar.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static TarArchiveInputStream open(Context ctx, String assetFile) throws IOException {
        InputStream in = ctx.getAssets().open(assetFile);
        return new TarArchiveInputStream(new ZstdInputStream(new BufferedInputStream(in)));
    }
}
