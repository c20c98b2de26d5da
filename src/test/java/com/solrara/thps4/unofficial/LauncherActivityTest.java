/*
 * Runs LauncherActivity under Robolectric against a local HttpServer bound to the host, port and
 * path of update_url, so the activity's own HTTP code runs unchanged. The server answers 304 to
 * any request carrying If-Modified-Since and otherwise sends 20000 bytes with a fixed
 * Last-Modified. launch() starts the activity from the manifest's launch intent, drains the main
 * looper until it finishes, and checks that it opened MainActivity. The tests then read the status
 * text and progress bar from the layout the activity built.
 */
package com.solrara.thps4.unofficial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Job 1: the update check, against a local server at update_url. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * This is larger than the activity's 8192-byte buffer, so the download takes more than one
     * read and more than one progress update.
     */
    private final byte[] update = new byte[20000];
    private HttpServer server;

    @Before
    public void serveUpdate() throws Exception {
        Arrays.fill(update, (byte) 7);
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.update_url));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            // No date is compared: any conditional request gets 304. The activity sends this
            // header whenever its file already exists, so every launch after a successful download
            // reports "Up to date".
            if (exchange.getRequestHeaders().containsKey("If-Modified-Since")) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                // The date is above zero, so the activity stamps the downloaded file with it.
                exchange.getResponseHeaders().add("Last-Modified", "Sat, 01 Aug 2026 00:00:00 GMT");
                // Sending the length lets getContentLengthLong return 20000, so the bar can reach
                // 100 rather than staying at 0.
                exchange.sendResponseHeaders(200, update.length);
                exchange.getResponseBody().write(update);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /* Starts the manifest's launcher activity and lets its check run to the end. */
    private LauncherActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
        LauncherActivity activity =
                Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // The check runs on its own thread, so the loop sleeps and drains the main looper, where
        // progress and the final step are posted. It repeats up to 1000 times, about 10 s, until
        // finish() has been called.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return activity;
    }

    private static ViewGroup screen(LauncherActivity activity) {
        // The content view holds the LinearLayout from setContentView. Its child 0 is the TextView
        // and child 1 the ProgressBar, in the order onCreate added them.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(LauncherActivity activity) {
        return ((TextView) screen(activity).getChildAt(0)).getText().toString();
    }

    @Test
    public void downloadsTheUpdateThenOpensTheGame() throws Exception {
        LauncherActivity activity = launch();
        File file = new File(activity.getExternalFilesDir(null), "update.dat");
        assertArrayEquals(update, Files.readAllBytes(file.toPath()));
        assertEquals(100, ((ProgressBar) screen(activity).getChildAt(1)).getProgress());
        // After a download the result stays null, so the last progress text is left on screen.
        assertEquals("Downloading update: 20000 of 20000 bytes", text(activity));
    }

    @Test
    public void upToDateOrOutOfReachStillOpensTheGame() throws Exception {
        launch();
        // The first launch downloads and stamps the file. The second finds the file and sends
        // If-Modified-Since, so it gets 304.
        assertEquals("Up to date", text(launch()));
        server.stop(0);
        // The connection failure is an IOException, so it becomes the status text, and launch()
        // still finds MainActivity started.
        assertTrue(text(launch()).startsWith("Update failed: java.net.ConnectException"));
    }
}
