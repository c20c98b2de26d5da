/*
 * Runs the SDL game activity, keeps landscape orientation following the sensor, and asks for
 * storage access on every resume. While the activity is resumed, a daemon thread samples device
 * stats every two seconds and passes them to the native nativeSetStats. onResume starts the
 * sampler and onPause stops it. Battery figures come from the sticky battery broadcast, RAM from
 * ActivityManager, CPU load from /proc/stat deltas or frequency ratios, and temperatures and GPU
 * load from sysfs files that are found once and cached in fields. Each reader returns -1 when its
 * value can't be had.
 */
package com.solrara.thps4.unofficial;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity {

    /**
     * Arguments in order: CPU temp °C, battery temp °C, CPU load %, RAM used %, battery %, GPU
     * temp °C, GPU load %; any of them may be -1 when its reader found nothing.
     */
    private static native void nativeSetStats(float cpuTempC, float batteryTempC, int cpuLoadPct,
                                              int ramPct, int batteryPct, float gpuTempC,
                                              int gpuLoadPct);

    /* Volatile: may be set from outside the UI thread. */
    private volatile boolean sensorLandscape = true;

    /*
     * Orientation self-correction: while sensor landscape is on, any fixed landscape
     * request (landscape, reverse landscape or user landscape) is turned into sensor
     * landscape. Portrait settings/requests pass through untouched.
     */
    public void applySensorLandscape(boolean sensor) {
        // The flag is written before the request is posted, so the override below already sees the
        // new value when the posted call runs; with it false, plain LANDSCAPE passes through
        // unchanged.
        sensorLandscape = sensor;
        // setRequestedOrientation is posted to the UI thread because this method may be called
        // from another thread.
        runOnUiThread(() ->
                setRequestedOrientation(sensor
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
    }

    @Override
    public void setRequestedOrientation(int requested) {
        // Only the three fixed landscape values are rewritten, and only while the flag is on;
        // portrait, sensor landscape and every other value reach the platform as requested.
        if (sensorLandscape
                && (requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || requested == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)) {
            requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        super.setRequestedOrientation(requested);
    }

    /* Samples cpu/gpu/ram/battery on a daemon thread and forwards them to native. */
    private volatile boolean statsRun;
    private Thread statsThread;

    /* ---- SoC sensors (best-effort; -1 = unavailable) ---- */
    private long lastCpuTotal = -1, lastCpuIdle = -1;
    private List<ThermalZone> cpuZones;   // resolved lazily
    private List<ThermalZone> gpuZones;   // resolved lazily
    /* GPU load source; path/format discovered once (mirrors the thermal-zone scan).
       null = not resolved yet, or no usable source found. */
    private File gpuLoadFile;
    private boolean gpuLoadPair;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through the override above; the flag starts true, so the activity opens in sensor
        // landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing if a sampler thread already exists, so repeated resumes don't stack
        // threads.
        startStats();
        // Returning from the settings screen or the permission dialog triggers another resume, so
        // the check runs again and prompts again while access is still missing.
        askStorageAccess();
    }

    /* Asks for all-files access on Android 11+, and for the storage permissions
       below that. Re-checked every resume, so it prompts again if denied. */
    private void askStorageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    // Opens the per-app all-files page; if starting it throws, the general
                    // all-files list is opened instead.
                    startActivity(new Intent(
                            android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    startActivity(new Intent(
                            android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                }
            }
        } else if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Below Android 11 only the WRITE grant is checked, but READ and WRITE are requested
            // together with request code 1.
            requestPermissions(new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    protected void onPause() {
        // The sampler is stopped before the activity finishes pausing, so no native call is
        // started from it once the flag is cleared.
        stopStats();
        super.onPause();
    }

    private void startStats() {
        // A non-null thread means sampling already started; the reference stays set until
        // stopStats clears it.
        if (statsThread != null) return;
        statsRun = true;
        // Each pass reads all seven values in argument order and hands them to native in one call.
        statsThread = new Thread(() -> {
            while (statsRun) {
                try {
                    // Any Throwable, including a JNI link error, clears the flag; the loop then
                    // ends after its sleep, and statsThread stays non-null, so sampling restarts
                    // only after a pause and resume.
                    nativeSetStats(readCpuTemp(), readBatteryTemp(), readCpuLoad(),
                            readRamUsed(), readBatteryLevel(), readGpuTemp(), readGpuLoad());
                } catch (Throwable t) {
                    /* A sampling/JNI failure stops the sampling loop. */
                    statsRun = false;
                }
                try {
                    // Sampling period is two seconds; an interrupt from stopStats during the sleep
                    // ends the thread at once.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "overlay-stats");
        // Daemon, so this thread never keeps the process alive.
        statsThread.setDaemon(true);
        statsThread.start();
    }

    private void stopStats() {
        // The flag ends the loop if the thread is mid-sample; the interrupt wakes it if it is
        // sleeping.
        statsRun = false;
        if (statsThread != null) statsThread.interrupt();
        // Cleared so the next startStats creates a fresh thread.
        statsThread = null;
    }

    private float readBatteryTemp() {
        try {
            // With a null receiver, registerReceiver registers nothing and just returns the last
            // sticky ACTION_BATTERY_CHANGED intent, or null if there is none.
            Intent batt = registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batt == null) return -1;
            int tenths = batt.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            // Example: an extra of 315 gives 31.5 °C.
            return tenths < 0 ? -1 : tenths / 10f;   /* reported in tenths of a degree C */
        } catch (Exception e) {
            return -1;
        }
    }

    private int readBatteryLevel() {
        try {
            Intent batt = registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batt == null) return -1;
            int level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level < 0 || scale <= 0) return -1;
            // Example: level 45 on a scale of 50 gives 4500 / 50 = 90.
            return clampPercent(level * 100 / scale);
        } catch (Exception e) {
            return -1;
        }
    }

    private int readRamUsed() {
        try {
            ActivityManager am =
                    (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            if (mi.totalMem <= 0) return -1;
            // Example: 8 GB total with 3 GB available gives 5 * 100 / 8 = 62 (integer division).
            long used = mi.totalMem - mi.availMem;
            return clampPercent((int) (used * 100 / mi.totalMem));
        } catch (Exception e) {
            return -1;
        }
    }

    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /**
     * Returns only the first line; null when the file is missing, unreadable or empty.
     */
    private static String readLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives -1 for a missing file, an unreadable file or non-numeric text.
     */
    private static long readLong(String path) {
        try {
            String line = readLine(new File(path));
            return line == null ? -1L : Long.parseLong(line.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /* Total CPU load 0..100 across all cores. Real busy% from /proc/stat deltas
       (aggregate cpu line: user,nice,system,idle,iowait,irq,softirq,steal); on the first
       sample only a baseline is stored, so frequency-ratio is the fallback then. */
    private int readCpuLoad() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // The first line of /proc/stat is the aggregate "cpu" line; fields[0] is that label,
            // so the counters start at index 1.
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0, idle = 0;
            // Sums at most the first eight counters; index 4 (idle) and index 5 (iowait) count as
            // idle time.
            for (int i = 1; i < fields.length && i <= 8; i++) {
                long value = Long.parseLong(fields[i]);
                total += value;
                if (i == 4 || i == 5) idle += value;   /* idle + iowait */
            }
            // The baseline is tested before the fields are overwritten, so the first call only
            // stores totals and falls through to the frequency estimate.
            boolean hasBase = lastCpuTotal >= 0;
            long dTotal = total - lastCpuTotal;
            long dIdle = idle - lastCpuIdle;
            lastCpuTotal = total;
            lastCpuIdle = idle;
            if (hasBase && dTotal > 0) {
                // Example: 400 ticks elapsed, 300 of them idle, gives 100 * 100 / 400 = 25.
                return clampPercent((int) ((dTotal - dIdle) * 100 / dTotal));
            }
        } catch (Exception ignored) {
        }
        // Reached on the first sample, when /proc/stat can't be read or parsed, or when no ticks
        // elapsed. Current and max frequency are summed over cores where both are readable; the
        // units cancel. Example: one core at 1.0 GHz and one at 2.0 GHz, each with a 2.0 GHz max,
        // gives 3 * 100 / 4 = 75.
        int cores = Runtime.getRuntime().availableProcessors();
        long freqSum = 0;
        long maxSum = 0;
        for (int i = 0; i < cores; i++) {
            String base = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/";
            long cur = readLong(base + "scaling_cur_freq");
            long max = readLong(base + "cpuinfo_max_freq");
            if (cur > 0 && max > 0) {
                freqSum += cur;
                maxSum += max;
            }
        }
        if (maxSum <= 0) return -1;
        return clampPercent((int) (freqSum * 100 / maxSum));
    }

    /**
     * Pairs a zone's temp file with its preference rank; lower ranks sort first.
     */
    private static final class ThermalZone {
        final File temp;
        final int rank;

        ThermalZone(int rank, File temp) {
            this.rank = rank;
            this.temp = temp;
        }
    }

    /* Base CPU thermal rank; lower = preferred. Battery/charger/GPU zones are
       deliberately skipped for the CPU path so we never grab the wrong temp. */
    private static int zoneRank(String type) {
        // Exclusions are tested first, so a type such as "battery-cpu" is skipped even though it
        // contains "cpu". Example: "cpu-0-0" misses "cpu-silicon" and matches "cpu-0", giving rank
        // 1. The caller passes the type already lowercased.
        if (type.contains("gpu") || type.contains("battery") || type.contains("charger")) {
            return -1;
        }
        if (type.contains("cpu-silicon")) return 0;
        if (type.contains("cpu-0")) return 1;
        if (type.contains("cpu")) return 2;
        if (type.contains("tmu")) return 3;
        if (type.contains("soc")) return 4;
        if (type.contains("tsens")) return 5;
        if (type.contains("cluster")) return 6;
        if (type.contains("big") || type.contains("mid") || type.contains("little")) return 7;
        return -1;
    }

    /**
     * Lists thermal_zone* directories under both sysfs roots, keeps zones with a non-negative rank
     * and a readable temp file, and returns them sorted by rank.
     */
    private List<ThermalZone> findCpuZones() {
        List<ThermalZone> matches = new ArrayList<>();
        List<String> used = new ArrayList<>();
        String[] roots = {"/sys/class/thermal", "/sys/devices/virtual/thermal"};
        for (String root : roots) {
            File[] zones = new File(root).listFiles(
                    (dir, name) -> name.startsWith("thermal_zone"));
            if (zones == null) continue;
            for (File zone : zones) {
                String type = readLine(new File(zone, "type"));
                if (type == null) continue;
                int rank = zoneRank(type.trim().toLowerCase(Locale.US));
                File temp = new File(zone, "temp");
                if (rank < 0 || !temp.canRead()) continue;
                String path = temp.getAbsolutePath();
                if (used.contains(path)) continue;
                used.add(path);
                matches.add(new ThermalZone(rank, temp));
            }
        }
        // Collections.sort is stable, so zones of equal rank keep their listing order.
        Collections.sort(matches, (a, b) -> a.rank - b.rank);
        return matches;
    }

    /* CPU package temperature in °C; -1 if no zone reading is available. Best-rank
       zone that reports a plausible value, re-read on every sample. */
    private float readCpuTemp() {
        // Scanned once per activity instance; an empty result is cached too, so a device without
        // matching zones is not rescanned on later samples.
        if (cpuZones == null) cpuZones = findCpuZones();
        for (ThermalZone zone : cpuZones) {
            String line = readLine(zone.temp);
            if (line == null) continue;
            try {
                float value = Float.parseFloat(line.trim());
                // Readings above 1000 are taken as millidegrees; example: 45000 becomes 45.0.
                if (value > 1000f) value /= 1000f;   /* millidegrees -> degrees */
                // Values outside the open range 10 to 120 are treated as bogus, and the
                // next-ranked zone is tried.
                if (value > 10f && value < 120f) return value;
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    /* GPU thermal rank; lower = preferred. Only zones whose type contains "gpu" qualify. */
    private static int gpuZoneRank(String type) {
        // Examples: "gpu0-usr" and "gpuss-0" start with "gpu" and get rank 0, "mtktsgpu" gets rank
        // 1, and "soc-gpu" gets rank 2.
        if (!type.contains("gpu")) return -1;
        if (type.startsWith("gpu")) return 0;
        if (type.contains("gpuss") || type.contains("mtktsgpu")) return 1;
        return 2;
    }

    private List<ThermalZone> findGpuZones() {
        List<ThermalZone> matches = new ArrayList<>();
        List<String> used = new ArrayList<>();
        String[] roots = {"/sys/class/thermal", "/sys/devices/virtual/thermal"};
        for (String root : roots) {
            File[] zones = new File(root).listFiles(
                    (dir, name) -> name.startsWith("thermal_zone"));
            if (zones == null) continue;
            for (File zone : zones) {
                String type = readLine(new File(zone, "type"));
                if (type == null) continue;
                int rank = gpuZoneRank(type.trim().toLowerCase(Locale.US));
                File temp = new File(zone, "temp");
                if (rank < 0 || !temp.canRead()) continue;
                String path = temp.getAbsolutePath();
                if (used.contains(path)) continue;
                used.add(path);
                matches.add(new ThermalZone(rank, temp));
            }
        }
        Collections.sort(matches, (a, b) -> a.rank - b.rank);
        return matches;
    }

    /* GPU package temperature in °C; -1 if no zone reading is available. */
    private float readGpuTemp() {
        // Cached the same way as the CPU zone list, including when the list is empty.
        if (gpuZones == null) gpuZones = findGpuZones();
        for (ThermalZone zone : gpuZones) {
            String line = readLine(zone.temp);
            if (line == null) continue;
            try {
                float value = Float.parseFloat(line.trim());
                if (value > 1000f) value /= 1000f;   /* millidegrees -> degrees */
                if (value > 10f && value < 120f) return value;
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    /**
     * Splits on runs of non-digits, so "37 %" gives [37] and "12 100" gives [12, 100]; minus signs
     * are dropped, and digit runs that overflow a long are skipped.
     */
    private static long[] parseInts(String line) {
        if (line == null) return new long[0];
        String[] fields = line.trim().split("[^0-9]+");
        List<Long> values = new ArrayList<>();
        for (String field : fields) {
            if (field.isEmpty()) continue;
            try {
                values.add(Long.parseLong(field));
            } catch (NumberFormatException ignored) {
            }
        }
        long[] out = new long[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }

    /* GPU load 0..100; -1 when no source exists. The source is discovered once;
       a failed read drops it so it is re-discovered on the next sample. */
    private int readGpuLoad() {
        // While no source is found, the probe repeats on every sample and each sample reports -1.
        if (gpuLoadFile == null) {
            gpuLoadFile = resolveGpuLoadFile();
            if (gpuLoadFile == null) return -1;
        }
        long[] nums = parseInts(readLine(gpuLoadFile));
        // For a pair file the load is first over total; example: "30 60" gives 50. If the pair is
        // incomplete or the total is zero, the single-value check below still runs on nums[0].
        if (gpuLoadPair && nums.length >= 2 && nums[1] > 0) {
            return clampPercent((int) (nums[0] * 100 / nums[1]));
        }
        // A single value is accepted only if it already lies in 0..100.
        if (nums.length >= 1 && nums[0] >= 0 && nums[0] <= 100) {
            return (int) nums[0];
        }
        // Clearing the file makes the next call probe again, which also sets gpuLoadPair anew for
        // whatever source it finds.
        gpuLoadFile = null;   /* unreadable or stale layout: re-discover next sample */
        return -1;
    }

    /* Probes known GPU-load sources in preference order; the first readable one wins
       (gpu_utilization is treated as a load/total pair). */
    private File resolveGpuLoadFile() {
        // The sources are tried in a fixed order and the first readable one wins; gpuLoadPair is
        // set together with each return, so the flag always matches the file that is returned.
        File f = new File("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage");
        if (f.canRead()) { gpuLoadPair = false; return f; }

        f = new File("/sys/kernel/ged/hal/gpu_utilization");
        if (f.canRead()) { gpuLoadPair = true; return f; }

        f = new File("/sys/kernel/ged/hal/current_utilization");
        if (f.canRead()) { gpuLoadPair = false; return f; }

        f = new File("/sys/kernel/gpu/gpu_busy");
        if (f.canRead()) { gpuLoadPair = false; return f; }

        /* devfreq fallback: any GPU-ish node exposing a "load" or "gpu_load" file */
        File[] nodes = new File("/sys/class/devfreq").listFiles();
        // listFiles returns null when the directory is absent. Node names are matched after
        // lowercasing, and within each matching node "load" is tried before "gpu_load".
        if (nodes != null) {
            for (File node : nodes) {
                String name = node.getName().toLowerCase(Locale.US);
                if (!(name.contains("gpu") || name.contains("mali")
                        || name.contains("kgsl") || name.contains("ged"))) {
                    continue;
                }
                f = new File(node, "load");
                if (f.canRead()) { gpuLoadPair = false; return f; }
                f = new File(node, "gpu_load");
                if (f.canRead()) { gpuLoadPair = false; return f; }
            }
        }
        // No readable source was found; readGpuLoad reports -1 and probes again on the next
        // sample.
        return null;
    }
}
