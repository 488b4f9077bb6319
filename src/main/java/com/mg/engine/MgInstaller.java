/*
 * Installs the engine's system by finding every .tzst package under the engine folder, unpacking
 * each zstd-compressed tar into one of three roots, and then running a fixed series of repairs on
 * the result. extractAll drives the whole sequence: packages are collected recursively, filtered
 * against SKIP, sorted by file name and extracted in that order, so a later package replaces
 * same-named files from an earlier one. The repair steps share systemDir, wineHome and rootView
 * and always run in the same order after all extraction has finished. Most steps catch their own
 * errors, so one bad file does not stop the install.
 */
package com.mg.engine;

import android.content.Context;
import android.system.Os;

import com.github.luben.zstd.ZstdInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Descomprime los paquetes del motor (.tzst: tar comprimido con zstd) con
 * zstd-jni + Apache Commons Compress.
 *
 * Las rutas que empiezan con ".wine/" se extraen en wineHome, las que empiezan
 * con "system32/" o "syswow64/" en la carpeta windows del prefijo, y todo lo
 * demas en systemDir. Despues se reparan rutas y archivos del sistema instalado.
 */
public final class MgInstaller {

    /**
     * Size of the stream buffers and copy arrays, 64 KiB.
     */
    private static final int BUF = 64 * 1024;

    /** Asset con las DLL que se copian del sistema al prefijo. */
    private static final String COMMON_DLLS = "common_dlls.json";

    /**
     * Progress callback; percent stays below 100 while packages are extracted and reaches 100 only
     * once every repair has run. The caller may pass null.
     */
    public interface Progress { void onStep(int percent, String message); }

    private MgInstaller() {}

    /** Paquetes que NO se instalan. Comparacion por "empieza con" sobre la
     *  ruta relativa en minusculas. */
    private static final String[] SKIP = {
        "graphics_driver/gladio",
        "graphics_driver/virgl",
        "graphics_driver/zink",
        "dxwrapper/dxvk-1.10.3",
        "dxwrapper/cnc-ddraw",
    };

    /**
     * Throws if systemDir cannot be created or no package remains after skipping. Any exception
     * from extractOne propagates, which stops the remaining packages and skips every repair step.
     */
    public static void extractAll(Context ctx, File engineDir, File systemDir, File wineHome, File rootView, Progress pr) throws Exception {
        if (!systemDir.isDirectory() && !systemDir.mkdirs()) {
            throw new Exception("No se pudo crear la carpeta del sistema");
        }
        List<File> tzst = new ArrayList<>();
        collect(engineDir, engineDir, tzst);
        if (tzst.isEmpty()) throw new Exception("No hay paquetes del motor para instalar");
        // Sorting uses only the base name, case-insensitively, so packages from different
        // subfolders are interleaved by file name rather than grouped by folder.
        Collections.sort(tzst, new Comparator<File>() {
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });

        int i = 0;
        for (File f : tzst) {
            // Computed before extraction starts; with 4 packages the steps report 0, 25, 50 and
            // 75.
            int pct = (i * 100) / tzst.size();
            if (pr != null) pr.onStep(pct, "Descomprimiendo " + f.getName() + "...");
            extractOne(f, systemDir, wineHome);
            i++;
        }

        // Los JSON de icd.d de Vulkan se reapuntan a usr/lib del sistema.
        fixIcdJson(systemDir);

        // Los binarios nativos deben usar el ld-linux del propio sistema.
        fixNativeInterp(systemDir);

        // rootView pasa a ser un enlace al sistema instalado.
        linkSystemRoot(rootView, systemDir);

        // Reescribe la ruta embebida en los binarios por rootView.
        fixGuestPaths(systemDir, rootView);

        copyCommonDlls(ctx, systemDir, wineHome);
        writeEtcHosts(systemDir);
        disableWineAudio(systemDir);

        if (pr != null) pr.onStep(100, "Sistema del motor listo.");
    }

    /** Ruta absoluta que los archivos del sistema traen embebida. */
    private static final String OLD_ROOT = "/data/data/com.caltania/files/rootfs";

// ===================== Internals =====================

    private static void collect(File root, File dir, List<File> out) {
        // listFiles returns null for an unreadable folder or a non-directory, which simply ends
        // this branch.
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) {
                collect(root, k, out);
            } else {
                String n = k.getName().toLowerCase();
                // The skip test uses the path relative to engineDir, so
                // engineDir/graphics_driver/zink/a.tzst becomes "graphics_driver/zink/a.tzst" and
                // matches the "graphics_driver/zink" prefix.
                if (n.endsWith(".tzst") && !isSkipped(relativize(root, k))) {
                    out.add(k); // solo archivos comprimidos del motor
                }
            }
        }
    }

    /** Ruta del archivo relativa a la carpeta de paquetes, en minusculas. */
    private static String relativize(File root, File f) {
        String base = root.getAbsolutePath();
        String full = f.getAbsolutePath();
        // Falls back to the bare file name when f's path does not begin with root's path.
        String rel = full.startsWith(base) ? full.substring(base.length()) : f.getName();
        while (rel.startsWith("/") || rel.startsWith("\\")) rel = rel.substring(1);
        // Backslashes become slashes and the result is lowercased, so SKIP entries must be written
        // in lowercase with forward slashes.
        return rel.replace('\\', '/').toLowerCase();
    }

    private static boolean isSkipped(String rel) {
        for (String p : SKIP) if (rel.startsWith(p)) return true;
        return false;
    }

    private static void extractOne(File tzst, File systemDir, File wineHome) throws Exception {
        // Tres raices de extraccion: entradas ".wine/..." van a wineHome,
        // "system32/" y "syswow64/" a la carpeta windows del prefijo, el resto a systemDir.
        File winePrefixDir = new File(wineHome, ".wine/drive_c/windows");
        // Canonical roots are resolved once per package and reused for every entry's containment
        // check.
        String sysRoot = systemDir.getCanonicalPath();
        String wineRoot = wineHome.getCanonicalPath();
        String winPfxRoot = winePrefixDir.getCanonicalPath();
        InputStream fis = null;
        ZstdInputStream zst = null;
        TarArchiveInputStream tar = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(tzst), BUF);
            zst = new ZstdInputStream(fis);
            tar = new TarArchiveInputStream(zst);
            byte[] buf = new byte[BUF];
            TarArchiveEntry e;
            while ((e = tar.getNextTarEntry()) != null) {
                // Example: "./system32/a.dll" becomes "system32/a.dll" and is written to
                // wineHome/.wine/drive_c/windows/system32/a.dll. An entry named ".wine/user.reg"
                // keeps its prefix and lands at wineHome/.wine/user.reg.
                String name = e.getName().replace('\\', '/');

                // Quita los "./" iniciales y una "/" inicial.
                while (name.startsWith("./")) name = name.substring(2);
                if (name.startsWith("/")) name = name.substring(1);
                // Entries that reduce to nothing, such as "./", are skipped.
                if (name.length() == 0) continue;

                File destRoot;
                String destCanon;
                if (name.startsWith(".wine/")) {
                    destRoot = wineHome;
                    destCanon = wineRoot;
                } else if (name.startsWith("system32/") || name.startsWith("syswow64/")) {
                    destRoot = winePrefixDir;
                    destCanon = winPfxRoot;
                } else {
                    destRoot = systemDir;
                    destCanon = sysRoot;
                }

                File target = new File(destRoot, name);
                // Anti path-traversal: no escapar de la raiz de destino.
                String targetCanon = target.getCanonicalPath();
                // The target's canonical path must equal the root or lie beneath it, or the entry
                // is silently dropped; "../x" fails this test. Canonicalisation also resolves
                // links that already exist on disk, so an entry under a link that points outside
                // the root is dropped too.
                if (!targetCanon.equals(destCanon) && !targetCanon.startsWith(destCanon + File.separator)) continue;

                // Links and directories are handled before any file write. mkdirs also creates any
                // missing parents of a directory entry.
                if (e.isSymbolicLink()) {
                    writeSymlink(target, e.getLinkName());
                    continue;
                }
                if (e.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                if (e.isLink()) {
                    // Hard link: the entry it names was extracted earlier under the same root
                    // rules, so its file is copied here.
                    String ln = e.getLinkName().replace('\\', '/');
                    while (ln.startsWith("./")) ln = ln.substring(2);
                    if (ln.startsWith("/")) ln = ln.substring(1);
                    String lnCanon = ln.startsWith(".wine/") ? wineRoot
                            : (ln.startsWith("system32/") || ln.startsWith("syswow64/")) ? winPfxRoot : sysRoot;
                    File src = new File(lnCanon, ln);
                    if (!src.getCanonicalPath().startsWith(lnCanon + File.separator)) continue;
                    File lpar = target.getParentFile();
                    if (lpar != null && !lpar.isDirectory()) lpar.mkdirs();
                    if (src.isFile()) copyFile(src, target);
                    if (src.canExecute()) makeExecutable(target);
                    continue;
                }

                File par = target.getParentFile();
                if (par != null && !par.isDirectory()) par.mkdirs();
                // Removing the old entry first means a link at this path is replaced, not written
                // through to its target.
                delete(target); // por si era enlace/archivo previo

                OutputStream os = new BufferedOutputStream(new FileOutputStream(target), BUF);
                try {
                    int r;
                    while ((r = tar.read(buf)) > 0) os.write(buf, 0, r);
                } finally {
                    os.close();
                }

                // Algun bit de ejecucion (0111) => ejecutable. Si no, se mira el contenido.
                if (((e.getMode() & 0111) != 0) || looksExecutable(target)) {
                    makeExecutable(target);
                }
            }
        } finally {
            // Streams are closed outermost-first; each close failure is ignored so the others
            // still run.
            if (tar != null) try { tar.close(); } catch (Throwable ignored) {}
            if (zst != null) try { zst.close(); } catch (Throwable ignored) {}
            if (fis != null) try { fis.close(); } catch (Throwable ignored) {}
        }
    }

    /** ELF, o script con shebang (#!). */
    private static boolean looksExecutable(File f) {
        // A file shorter than 4 bytes, or any read error, counts as not executable.
        InputStream in = null;
        try {
            byte[] m = new byte[4];
            in = new FileInputStream(f);
            if (in.read(m) < 4) return false;
            if ((m[0] & 0xff) == 0x7f && m[1] == 'E' && m[2] == 'L' && m[3] == 'F') return true;
            if (m[0] == '#' && m[1] == '!') return true;
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
        }
    }

    private static void makeExecutable(File f) {
        try {
            // Os.chmod sets rwxr-xr-x; if it throws, setExecutable(true, false) still grants
            // execute to all users.
            Os.chmod(f.getAbsolutePath(), 0755);
        } catch (Throwable ignored) {}
        f.setExecutable(true, false);
    }

    /** Crea el enlace simbolico de una entrada del tar. */
    private static void writeSymlink(File target, String link) {
        // An empty or missing link name produces no link.
        if (link == null || link.length() == 0) return;
        // Los enlaces absolutos a datos privados de apps se omiten.
        if (link.startsWith("/data/data/") || link.startsWith("/data/user/")) return;
        // Parents are created here because link entries can appear before their directory entry.
        File par = target.getParentFile();
        if (par != null && !par.isDirectory()) par.mkdirs();
        try {
            delete(target);
            // The link text is stored as-is, so a relative link resolves from the link's own
            // folder.
            Files.createSymbolicLink(target.toPath(), java.nio.file.Paths.get(link));
        } catch (Throwable ignored) {
            // Un enlace fallido no debe tumbar toda la instalacion.
        }
    }

    /**
     * exists() follows links and reports false for a dangling link, so the isSymbolicLink check is
     * what lets broken links be removed. A non-empty directory is left in place because
     * File.delete fails on it.
     */
    static void delete(File f) {
        try {
            if (f.exists() || Files.isSymbolicLink(f.toPath())) f.delete();
        } catch (Throwable ignored) {}
    }

    // ===== Reparacion del icd.d de Vulkan =====

    /** Reapunta el library_path de cada JSON de icd.d a usr/lib del sistema. */
    private static void fixIcdJson(File systemDir) {
        // A missing icd.d folder yields null and the step does nothing.
        File[] files = new File(systemDir, "usr/share/vulkan/icd.d").listFiles();
        if (files == null) return;
        for (File f : files) {
            if (!f.getName().endsWith(".json")) continue;
            try {
                String json = new String(Files.readAllBytes(f.toPath()), "UTF-8");
                // Only the first library_path in each file is rewritten, and only its file name is
                // kept: "/x/y/libfoo.so" becomes systemDir/usr/lib/libfoo.so as an absolute path.
                Matcher m = Pattern.compile("\"library_path\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
                if (m.find()) {
                    String lib = new File(systemDir, "usr/lib/" + new File(m.group(1)).getName()).getAbsolutePath();
                    // quoteReplacement stops '$' or '\' in the path from being read as regex group
                    // references.
                    String fixed = m.replaceFirst(Matcher.quoteReplacement("\"library_path\": \"" + lib + "\""));
                    // Files are rewritten only when the text actually changed.
                    if (!fixed.equals(json)) {
                        Files.write(f.toPath(), fixed.getBytes("UTF-8"));
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Reemplaza rootView por un enlace simbolico a systemDir, de modo que la
     * ruta embebida en los binarios del sistema apunte al sistema instalado.
     */
    public static void linkSystemRoot(File rootView, File systemDir) {
        // Public and a no-op when either argument is null. Failures are logged, not thrown.
        if (rootView == null || systemDir == null) return;
        try {
            File parent = rootView.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            // If rootView is a non-empty real directory, delete leaves it and the link creation
            // throws into the log.
            delete(rootView); // por si quedó enlace/archivo previo
            Files.createSymbolicLink(
                    rootView.toPath(), java.nio.file.Paths.get(systemDir.getAbsolutePath()));
            // Created through the new link, so the folder actually lands at systemDir/tmp.
            new File(rootView, "tmp").mkdirs();
        } catch (Throwable t) {
            EngineLog.append("No se pudo preparar la raiz del sistema: " + t.getMessage());
        }
    }

    /** Reescribe OLD_ROOT por la ruta de rootView en los archivos del sistema. */
    private static void fixGuestPaths(File systemDir, File rootView) {
        byte[] oldB, newB;
        try {
            oldB = OLD_ROOT.getBytes("UTF-8");
            // Each path is converted to UTF-8 bytes, because the replacement is matched and
            // written byte for byte inside binary files.
            newB = rootView.getAbsolutePath().getBytes("UTF-8");
        } catch (Throwable t) { return; }
        // Replacement happens in place without moving any offsets, so both byte strings must be
        // the same length. If rootView's absolute path is one byte shorter than OLD_ROOT, no file
        // is touched at all.
        if (newB.length != oldB.length) {
            EngineLog.append("Aviso: la raiz del sistema no tiene el largo esperado; no se corrigen rutas.");
            return;           // distinto largo => no se puede reescribir in-place
        }
        int patched = patchTree(systemDir, oldB, newB);
        EngineLog.append("Rutas del sistema corregidas (" + patched + " archivo(s)).");
        // The fontconfig cache folder is created only when patching actually ran.
        new File(systemDir, "var/cache/fontconfig").mkdirs();
    }

    /**
     * Returns how many files under dir had at least one replacement.
     */
    private static int patchTree(File dir, byte[] oldB, byte[] newB) {
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        int n = 0;
        for (File k : kids) {
            // Links are skipped before isDirectory, which follows links and would otherwise walk
            // into their targets.
            if (isSymlink(k)) continue;
            if (k.isDirectory()) { n += patchTree(k, oldB, newB); continue; }
            if (!k.isFile()) continue;
            long len = k.length();
            // Empty files and files over 64 MiB are skipped before they are opened.
            if (len <= 0 || len > 64L * 1024 * 1024) continue; // salta vacios y gigantes
            if (patchBinaryStrings(k, oldB, newB)) n++;
        }
        return n;
    }

    private static boolean isSymlink(File f) {
        try { return Files.isSymbolicLink(f.toPath()); }
        catch (Throwable t) { return false; }
    }

    /** Reemplaza cada aparicion de oldB por newB (mismo largo). */
    private static boolean patchBinaryStrings(File f, byte[] oldB, byte[] newB) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "rw");
            long len = raf.length();
            // The size cap is checked again here, where the whole file is read into memory and the
            // length is cast to int.
            if (len <= 0 || len > 64L * 1024 * 1024) return false;
            byte[] hay = new byte[(int) len];
            raf.readFully(hay);
            int from = 0, idx;
            boolean any = false;
            while ((idx = indexOfBytes(hay, oldB, from)) >= 0) {
                System.arraycopy(newB, 0, hay, idx, newB.length);
                // Searching resumes after the replaced region, so every non-overlapping occurrence
                // is rewritten in one pass.
                from = idx + newB.length;
                any = true;
            }
            if (any) {
                // The whole buffer goes back at offset 0; the length is unchanged, so the file
                // size stays the same.
                raf.seek(0);
                raf.write(hay);
            }
            return any;
        } catch (Throwable t) {
            return false;
        } finally {
            if (raf != null) try { raf.close(); } catch (Throwable ignored) {}
        }
    }

    /** Primera posicion de needle en hay desde from, o -1. */
    private static int indexOfBytes(byte[] hay, byte[] needle, int from) {
        int n = needle.length;
        // An empty needle returns -1 rather than a match, so the caller's replacement loop cannot
        // spin forever.
        if (n == 0) return -1;
        if (from < 0) from = 0;
        outer:
        for (int i = from; i <= hay.length - n; i++) {
            for (int j = 0; j < n; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Copia al prefijo las DLL listadas en COMMON_DLLS que aun no existan alli. */
    private static void copyCommonDlls(Context ctx, File systemDir, File wineHome) {
        // The asset holds a JSON object whose "system32" and "syswow64" arrays list file names.
        // The x86_64 build folder feeds system32 and the i386 build folder feeds syswow64.
        JSONObject list = readCommonDlls(ctx);
        if (list == null) return;
        File windows = new File(wineHome, ".wine/drive_c/windows");
        int n = copyDllList(list, "system32",
                new File(systemDir, "opt/wine/lib/wine/x86_64-windows"), new File(windows, "system32"))
                + copyDllList(list, "syswow64",
                new File(systemDir, "opt/wine/lib/wine/i386-windows"), new File(windows, "syswow64"));
        EngineLog.append("Librerias del sistema devueltas al prefijo (" + n + ").");
    }

    private static JSONObject readCommonDlls(Context ctx) {
        InputStream in = null;
        try {
            in = ctx.getAssets().open(COMMON_DLLS);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
            // The whole asset is buffered and then decoded as UTF-8 before parsing; any failure is
            // logged and returns null.
            return new JSONObject(new String(bos.toByteArray(), "UTF-8"));
        } catch (Throwable t) {
            EngineLog.append("No se pudo leer la lista de librerias: " + t.getMessage());
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
        }
    }

    private static int copyDllList(JSONObject list, String key, File srcDir, File dstDir) {
        // A missing source folder or key yields 0. Blank names, absent sources and destinations
        // that already exist are skipped, so files placed by the packages are never overwritten.
        if (!srcDir.isDirectory()) return 0;
        JSONArray names = list.optJSONArray(key);
        if (names == null) return 0;
        dstDir.mkdirs();
        int n = 0;
        for (int i = 0; i < names.length(); i++) {
            String name = names.optString(i, "");
            if (name.length() == 0) continue;
            File src = new File(srcDir, name);
            if (!src.isFile()) continue;
            File dst = new File(dstDir, name);
            if (!dst.exists() && copyFile(src, dst)) n++;
        }
        return n;
    }

    private static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // The destination is cleared first; the method returns true only after the copy loop
            // has finished without an exception.
            delete(dst);
            in = new BufferedInputStream(new FileInputStream(src), BUF);
            out = new BufferedOutputStream(new FileOutputStream(dst), BUF);
            byte[] buf = new byte[BUF];
            int r;
            while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
        } catch (Throwable t) {
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            return false;
        }
        // On success both streams are closed here, after the catch block.
        try { out.close(); } catch (Throwable ignored) {}
        try { in.close(); } catch (Throwable ignored) {}
        return true;
    }

    private static void writeEtcHosts(File systemDir) {
        File etc = new File(systemDir, "etc");
        etc.mkdirs();
        String host = "localhost";
        // Uses the device's host name when it can be found; otherwise, or if it comes back empty,
        // "localhost" is used.
        try { host = java.net.InetAddress.getLocalHost().getHostName(); }
        catch (Throwable ignored) {}
        if (host == null || host.length() == 0) host = "localhost";
        String hosts = "127.0.0.1\tlocalhost\n"
                + "127.0.1.1\t" + host + "\n";
        try {
            Files.write(new File(etc, "hosts").toPath(), hosts.getBytes("UTF-8"));
        } catch (Throwable ignored) {}
    }


    /** Renombra los drivers de audio de Wine a *.disabled. */
    private static void disableWineAudio(File systemDir) {
        // Each driver is renamed in its own folder by adding ".disabled", and only existing files
        // are counted, so a second run reports 0.
        String[] dirs = {"opt/wine/lib/wine/i386-windows", "opt/wine/lib/wine/x86_64-windows"};
        String[] drvs = {"winealsa.drv", "winepulse.drv", "wineoss.drv", "winecoreaudio.drv"};
        int n = 0;
        for (String d : dirs) for (String name : drvs) {
            File drv = new File(systemDir, d + "/" + name);
            if (drv.isFile() && drv.renameTo(new File(drv.getParentFile(), name + ".disabled"))) n++;
        }
        EngineLog.append("Audio de Wine desactivado (" + n + " driver(s)).");
    }


    /** Corrige el PT_INTERP de binarios nativos hacia el ld-linux del sistema. */
    private static void fixNativeInterp(File systemDir) {
        File ldAarch = new File(systemDir, "usr/lib/ld-linux-aarch64.so.1");
        // Without the aarch64 loader in usr/lib, no binary is patched. The loader's absolute path
        // becomes the new interpreter.
        if (!ldAarch.isFile()) return;
        String ldLinux = ldAarch.getAbsolutePath();
        String[] natives = {
                "usr/local/bin/box64",
                "usr/bin/locale",
                "usr/bin/localedef",
        };
        for (String rel : natives) {
            File f = new File(systemDir, rel);
            if (patchInterp(f, ldLinux)) {
                EngineLog.append("Interprete corregido (" + rel + ").");
            }
        }
    }

    /** Reescribe el PT_INTERP de un ELF64. Devuelve true si hubo cambio. */
    private static boolean patchInterp(File f, String wanted) {
        // Only 64-bit ELF files are handled, and the helper readers treat every header field as
        // little-endian.
        if (f == null || !f.isFile()) return false;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "rw");
            byte[] ehdr = new byte[64];
            raf.readFully(ehdr);
            if (ehdr[0] != 0x7f || ehdr[1] != 'E' || ehdr[2] != 'L' || ehdr[3] != 'F') return false;
            if (ehdr[4] != 2) return false; // ELF64
            // ELF64 header fields: e_phoff at byte 32, e_phentsize at 54 and e_phnum at 56.
            long phoff = u64(ehdr, 32);
            int phentsz = u16(ehdr, 54), phnum = u16(ehdr, 56);
            long iofs = -1, ifsz = 0;
            byte[] ph = new byte[56];
            for (int i = 0; i < phnum; i++) {
                long ofs = phoff + (long) i * phentsz;
                raf.seek(ofs);
                raf.readFully(ph);
                // p_type 3 is PT_INTERP. Within its entry, p_offset is at byte 8 and p_filesz at
                // byte 32.
                if (u32(ph, 0) == 3) { iofs = u64(ph, 8); ifsz = u64(ph, 32); break; }
            }
            if (iofs < 0) return false;
            // The path is NUL-terminated. If it fits inside the old p_filesz, it overwrites the
            // old string in place; any bytes after the NUL are left unchanged.
            byte[] path = (wanted + "\0").getBytes("UTF-8");
            if (path.length <= ifsz) {
                raf.seek(iofs); // in-place
                raf.write(path);
                return true;
            }
            // anexa el interp al final y reapunta p_offset y p_filesz del PT_INTERP
            long end = raf.length();
            raf.seek(end);
            raf.write(path);
            int pi = -1;
            for (int i = 0; i < phnum; i++) {
                long ofs = phoff + (long) i * phentsz;
                raf.seek(ofs);
                raf.readFully(ph);
                if (u32(ph, 0) == 3) { pi = i; break; }
            }
            byte[] q = new byte[8];
            w64(q, 0, end);
            // The new p_offset, the old file length, goes at entry byte 8, and the new p_filesz,
            // the path length including the NUL, goes at byte 32. Both are little-endian.
            raf.seek(phoff + (long) pi * phentsz + 8);
            raf.write(q);
            w64(q, 0, path.length);
            raf.seek(phoff + (long) pi * phentsz + 32);
            raf.write(q);
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (raf != null) try { raf.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Reads an unsigned little-endian 16-bit value; bytes 0x38 0x00 give 56.
     */
    private static int u16(byte[] b, int o) { return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8); }

    /**
     * Reads an unsigned 32-bit little-endian value, masking each byte so sign extension cannot
     * leak into higher bits.
     */
    private static long u32(byte[] b, int o) {
        return (b[o] & 0xffL) | ((b[o + 1] & 0xffL) << 8) | ((b[o + 2] & 0xffL) << 16) | ((b[o + 3] & 0xffL) << 24);
    }

    /**
     * Builds a little-endian 64-bit value starting from its most significant byte at o+7.
     */
    private static long u64(byte[] b, int o) {
        long v = 0;
        for (int i = 7; i >= 0; i--) v = (v << 8) | (b[o + i] & 0xffL);
        return v;
    }

    /**
     * Writes v as 8 little-endian bytes, the inverse of u64.
     */
    private static void w64(byte[] b, int o, long v) {
        for (int i = 0; i < 8; i++) b[o + i] = (byte) (v >>> (8 * i));
    }

}
