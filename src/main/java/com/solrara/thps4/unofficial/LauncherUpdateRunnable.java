package com.solrara.thps4.unofficial;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a download's progress on the launcher's bar and text (bytes done of total) when run on
 * the UI thread.
 */
public final class LauncherUpdateRunnable implements Runnable {

    public final LauncherActivity activity;
    public final ProgressBar progressBar;
    public final long done;
    public final long total;
    public final TextView textView;

    public LauncherUpdateRunnable(LauncherActivity activity, ProgressBar progressBar, long done, long total, TextView textView) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.done = done;
        this.total = total;
        this.textView = textView;
    }

    @Override
    public void run() {
        activity.showProgress(progressBar, done, total, textView);
    }
}
