/*
 * The start's stand-in for the Android system (run by stubs/start, not a test): under Robolectric
 * it does only the system's part. It starts the manifest's launcher activity, lets its update check
 * finish, then creates and resumes the activity that the launcher started, with the device's
 * storage as a new install has it, and prints what a user would see. The app's files are kept in
 * target/device between starts.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrara.thps4.unofficial.MainActivity;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("target/device").toAbsolutePath());
        ShadowEnvironment.addExternalDir("emulated/0");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // The machine's memory, as Android's ActivityManager reads it from /proc/meminfo.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] fields = line.split("\\s+");
            if (fields[0].equals("MemTotal:")) memory.totalMem = Long.parseLong(fields[1]) << 10;
            if (fields[0].equals("MemAvailable:")) memory.availMem = Long.parseLong(fields[1]) << 10;
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);

        Activity launcher = start(app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName())).get();
        ViewGroup screen = (ViewGroup)
                ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String shown = "";
        // On Android the main looper runs by itself. Here it is drained by hand every 20 ms, so
        // only the text present at each poll is printed.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String now = ((TextView) screen.getChildAt(0)).getText() + "  [bar "
                    + ((ProgressBar) screen.getChildAt(1)).getProgress() + "%]";
            if (!now.equals(shown)) System.out.println(launcher.getLocalClassName() + ": " + now);
            shown = now;
            Thread.sleep(20);
        } while (!launcher.isFinishing());

        // Robolectric only records the launcher's startActivity call instead of opening the screen
        // as Android would, so the game screen is built here from that recorded intent.
        ActivityController<? extends Activity> game =
                start(shadowOf(launcher).getNextStartedActivity());
        MainActivity main = (MainActivity) game.get();
        System.out.println("Screen opened: " + main.getLocalClassName() + ", orientation "
                + orientation(main.getRequestedOrientation()));
        Intent asked = shadowOf(main).getNextStartedActivity();
        System.out.println("It asks for: "
                + (asked == null ? "nothing" : asked.getAction() + " " + asked.getDataString()));

        Thread.sleep(5000);
        for (boolean sensor : new boolean[]{false, true}) {
            Thread engine = new Thread(() -> main.applySensorLandscape(sensor));
            engine.start();
            engine.join();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Engine: applySensorLandscape(" + sensor + "), orientation "
                    + orientation(main.getRequestedOrientation()));
        }

        game.pause();
        Thread.sleep(500);
        boolean sampling = Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("overlay-stats"));
        System.out.println("Paused: overlay-stats " + (sampling ? "still running" : "stopped"));
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    private static String orientation(int value) throws IllegalAccessException {
        String prefix = "SCREEN_ORIENTATION_";
        for (Field field : ActivityInfo.class.getFields()) {
            if (field.getName().startsWith(prefix) && field.getInt(null) == value) {
                return field.getName().substring(prefix.length()).toLowerCase() + " (" + value + ")";
            }
        }
        return String.valueOf(value);
    }
}
