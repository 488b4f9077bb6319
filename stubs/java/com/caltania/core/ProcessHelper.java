/*
 * Stand-in for the bundled emulator's process helpers: this process's child processes and their
 * memory, read from /proc.
 */
package com.caltania.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class ProcessHelper {
    private ProcessHelper() {}

    public static class PStat {
        public final int pid;
        public final String name;
        public final String state;
        /** A Wine process or a Windows .exe, as opposed to box64 and other support processes. */
        public final boolean guestProcess;

        PStat(int pid, String name, String state) {
            this.pid = pid;
            this.name = name;
            this.state = state;
            String lower = name.toLowerCase();
            guestProcess = lower.contains("wine") || lower.endsWith(".exe");
        }
    }

    public static List<PStat> getChildProcesses() {
        List<PStat> children = new ArrayList<>();
        try {
            String self = new File("/proc/self").getCanonicalFile().getName();
            File[] dirs = new File("/proc").listFiles();
            if (dirs == null) return children;
            for (File dir : dirs) {
                if (!dir.getName().matches("\\d+")) continue;
                try {
                    String stat = read(new File(dir, "stat"));
                    // pid (name) state ppid ...; the name may hold spaces and parentheses.
                    int open = stat.indexOf('('), close = stat.lastIndexOf(')');
                    String[] rest = stat.substring(close + 2).split(" ");
                    if (!rest[1].equals(self)) continue;
                    children.add(new PStat(Integer.parseInt(dir.getName()),
                            stat.substring(open + 1, close), rest[0]));
                } catch (Exception ignored) {
                    // The process ended while it was being read.
                }
            }
        } catch (Exception ignored) {
        }
        return children;
    }

    /** Resident memory in bytes, 0 when unknown. */
    public static long getMemoryUsage(int pid) {
        try {
            for (String line : read(new File("/proc/" + pid + "/status")).split("\n")) {
                if (line.startsWith("VmRSS:")) {
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024L;
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
