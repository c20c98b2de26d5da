package com.solrara.thps4.unofficial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built in code: a status text over a horizontal progress bar.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView textView = new TextView(this);
        ProgressBar progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        layout.addView(textView);
        layout.addView(progressBar);
        setContentView(layout);
        checkUpdate(progressBar, textView);
    }

    /* Fetches the update into the external files folder on a background thread, unless the
       local copy is as new as the server's, then opens the game screen in every case. */
    private void checkUpdate(ProgressBar progressBar, TextView textView) {
        textView.setText("Checking for updates...");
        new Thread(() -> {
            // Null after a download: the text keeps its bytes done of total.
            String result = null;
            try {
                URL url = new URL(getString(R.string.update_url));
                File file = new File(getExternalFilesDir(null), new File(url.getPath()).getName());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // The local copy carries the server's Last-Modified time (set below).
                if (file.exists()) connection.setIfModifiedSince(file.lastModified());
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    result = "Up to date";
                } else if (code != HttpURLConnection.HTTP_OK) {
                    result = "Update failed: HTTP " + code + " " + connection.getResponseMessage();
                } else {
                    long total = connection.getContentLengthLong();
                    long done = 0;
                    // A broken download leaves only the .part file, so it is fetched again.
                    File part = new File(file.getPath() + ".part");
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            runOnUiThread(new LauncherUpdateRunnable(
                                    this, progressBar, done, total, textView));
                        }
                    }
                    if (!part.renameTo(file)) throw new IOException("cannot write " + file);
                    long modified = connection.getLastModified();
                    if (modified > 0) file.setLastModified(modified);
                }
            } catch (IOException e) {
                result = "Update failed: " + e;
            }
            String message = result;
            runOnUiThread(() -> {
                if (message != null) textView.setText(message);
                startActivity(new Intent(this, MainActivity.class));
                finish();
            });
        }, "update-check").start();
    }

    /* Shows the download's progress: bytes done of total. */
    public void showProgress(ProgressBar progressBar, long done, long total, TextView textView) {
        progressBar.setProgress(total > 0 ? (int) (done * 100 / total) : 0);
        textView.setText("Downloading update: " + done + " of " + total + " bytes");
    }
}
