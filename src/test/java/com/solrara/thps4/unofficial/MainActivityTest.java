/*
 * Tests MainActivity under Robolectric, with stubs.EngineShadow standing in for nativeSetStats and
 * keeping the last sample it was handed. open() builds the activity through setup(), which carries
 * it up to resumed. After each test, the activity is paused and the test waits for the
 * "overlay-stats" thread to end, so no sampler carries over into the next test. The tests cover
 * orientation handling, the all-files-access request and the stats handed to the engine. The
 * private parsing helpers are reached by reflection.
 */
package com.solrara.thps4.unofficial;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.EngineShadow;

/* Jobs 2 to 5: the game screen, on the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void deviceStorage() {
        ShadowEnvironment.addExternalDir("emulated/0");
        // Clearing the sample means a value left by an earlier test cannot pass for this one's.
        EngineShadow.last = null;
    }

    @After
    public void pause() throws Exception {
        if (controller != null) controller.pause();
        Thread sampler = sampler();
        // The join waits at most 1 s. A sampler still alive after that would fail the next test's
        // sampler() check.
        if (sampler != null) sampler.join(1000);
    }

    private void allFilesAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                app.getPackageName(), mode);
    }

    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        return controller.get();
    }

    private static Thread sampler() {
        Thread found = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("overlay-stats") && thread.isAlive()) {
                // A second live thread with this name fails the test, so a resume that starts
                // another sampler without stopping the first is caught.
                assertNull("a second sampler runs", found);
                found = thread;
            }
        }
        return found;
    }

    @Test
    public void opensInSensorLandscape() {
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, open().getRequestedOrientation());
    }

    @Test
    public void fixedLandscapeBecomesSensorLandscapeWhileOn() throws Exception {
        MainActivity activity = open();
        // Each fixed landscape mode must come back as sensor landscape. Portrait passes through
        // unchanged.
        for (int fixed : new int[]{SCREEN_ORIENTATION_LANDSCAPE,
                SCREEN_ORIENTATION_REVERSE_LANDSCAPE, SCREEN_ORIENTATION_USER_LANDSCAPE}) {
            activity.setRequestedOrientation(fixed);
            assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        }
        activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // The call comes from another thread, as the engine's would. The orientation is checked
        // only after the main looper is drained, so the change is expected to arrive through it:
        // false gives fixed landscape, true gives sensor landscape again.
        Thread engine = new Thread(() -> activity.applySensorLandscape(false));
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.applySensorLandscape(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void asksForAllFilesAccessOnlyWithoutIt() {
        // MODE_IGNORED means the app lacks all-files access. The activity must then open the
        // settings screen for its own package.
        allFilesAccess(AppOpsManager.MODE_IGNORED);
        Intent asked = shadowOf(open()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        assertEquals("package:com.solrara.thps4.unofficial", asked.getDataString());

        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Once access is allowed, a pause and resume must start nothing. This shows the check runs
        // again on resume and stays quiet when access is granted.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void handsStatsToTheEngineUntilPaused() throws Exception {
        // Temperature comes in tenths of a degree, so 312 is 31.2 C. A level of 45 on a scale of
        // 50 is 90%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8000;
        // RAM is expected as the share in use: (8000 - 2000) * 100 / 8000 = 75.
        memory.availMem = 2000;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);

        open();
        controller.resume();
        // The sampler thread calls nativeSetStats, which EngineShadow records. The test polls for
        // up to about 10 s.
        for (int i = 0; i < 1000 && EngineShadow.last == null; i++) Thread.sleep(10);
        float[] stats = EngineShadow.last;
        assertEquals(31.2f, stats[1], 0.001f);
        assertEquals(75f, stats[3], 0f);
        assertEquals(90f, stats[4], 0f);
        // CPU load comes from the host it runs on, so only its range is checked, where -1 means
        // unavailable.
        assertTrue(stats[2] >= -1 && stats[2] <= 100);

        Thread thread = sampler();
        assertNotNull(thread);
        controller.pause();
        // Pausing must end the sampler within 1 s.
        thread.join(1000);
        assertNull(sampler());
    }

    @Test
    public void zoneRanksAndDigitRunsFollowTheirRules() throws Exception {
        // These are static, so invoke is given a null receiver.
        Method zoneRank = MainActivity.class.getDeclaredMethod("zoneRank", String.class);
        Method gpuZoneRank = MainActivity.class.getDeclaredMethod("gpuZoneRank", String.class);
        Method parseInts = MainActivity.class.getDeclaredMethod("parseInts", String.class);
        zoneRank.setAccessible(true);
        gpuZoneRank.setAccessible(true);
        parseInts.setAccessible(true);
        String[] cpuTypes = {"cpu-silicon-0", "cpu-0-0", "cpu-1-2", "tmu", "soc_max", "tsens_tz",
                "cluster0", "little", "gpu-cpu", "battery", "charger", "modem"};
        // Ranks follow the listed order of CPU zone types, and -1 means not a CPU zone; "gpu-cpu"
        // is -1 even though it contains "cpu".
        int[] cpuRanks = {0, 1, 2, 3, 4, 5, 6, 7, -1, -1, -1, -1};
        for (int i = 0; i < cpuTypes.length; i++) {
            assertEquals(cpuTypes[i], cpuRanks[i], zoneRank.invoke(null, cpuTypes[i]));
        }
        assertEquals(0, gpuZoneRank.invoke(null, "gpu0"));
        assertEquals(1, gpuZoneRank.invoke(null, "mtktsgpu"));
        assertEquals(2, gpuZoneRank.invoke(null, "soc-gpu"));
        assertEquals(-1, gpuZoneRank.invoke(null, "cpu"));
        // parseInts takes runs of digits: "-45%" gives 45 without the sign, a 20-digit run too
        // large for a long is dropped, and null gives an empty array.
        assertArrayEquals(new long[]{30, 200}, (long[]) parseInts.invoke(null, "30 200"));
        assertArrayEquals(new long[]{45}, (long[]) parseInts.invoke(null, "-45%"));
        assertArrayEquals(new long[]{7}, (long[]) parseInts.invoke(null, "99999999999999999999 7"));
        assertArrayEquals(new long[0], (long[]) parseInts.invoke(null, (Object) null));
    }
}
