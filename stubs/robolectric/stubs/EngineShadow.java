/*
 * Stand-in for the game engine's side of MainActivity.nativeSetStats: the native engine is not
 * rebuilt here. A Robolectric shadow of MainActivity (set in robolectric.properties) that takes
 * each sample, keeps the last one and prints it as one line, as the engine's overlay would show it.
 */
package stubs;

import com.solrara.thps4.unofficial.MainActivity;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class EngineShadow extends ShadowActivity {

    /* The last sample, in nativeSetStats's order; -1 = unavailable. */
    public static volatile float[] last;

    @Implementation
    protected static void nativeSetStats(float cpuTempC, float batteryTempC, int cpuLoadPct,
                                         int ramPct, int batteryPct, float gpuTempC,
                                         int gpuLoadPct) {
        last = new float[]{cpuTempC, batteryTempC, cpuLoadPct, ramPct, batteryPct, gpuTempC,
                gpuLoadPct};
        System.out.println(String.format(Locale.US,
                "overlay: CPU %.1f C %d%% | GPU %.1f C %d%% | RAM %d%% | battery %.1f C %d%%",
                cpuTempC, cpuLoadPct, gpuTempC, gpuLoadPct, ramPct, batteryTempC, batteryPct));
    }
}
