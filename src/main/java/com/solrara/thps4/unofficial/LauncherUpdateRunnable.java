package com.solrara.thps4.unofficial;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Captures a progress bar, two long values and a text view at construction, and passes them
 * unchanged to the activity's method when run.
 */
public final class LauncherUpdateRunnable implements Runnable {

    public final LauncherActivity activity;
    public final ProgressBar progressBar;
    public final long first;
    public final long second;
    public final TextView textView;

    public LauncherUpdateRunnable(LauncherActivity activity, ProgressBar progressBar, long first, long second, TextView textView) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.first = first;
        this.second = second;
        this.textView = textView;
    }

    @Override
    public final void run() {
        activity.lambda$checkUpdate$5$LauncherActivity(progressBar, first, second, textView);
    }
}
