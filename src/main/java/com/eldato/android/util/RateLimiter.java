/*
 * Counts calls in one-second windows, each opened by its first call. It reports true once
 * maxPerSecond calls land in the same window, but only when diagnostics is enabled in preferences.
 */
package com.eldato.android.util;

import android.app.Activity;

import com.eldato.android.PreferencesStore;

public class RateLimiter {
    private int maxPerSecond;
    private long enabled;
    private int count;
    private boolean enabledFlag;

    public RateLimiter(Activity activity, int maxPerSecond) {
        enabledFlag = PreferencesStore.getInstance(activity).getDiagnostics();
        this.maxPerSecond = maxPerSecond;
    }

    public boolean isEnabled() {
        return enabledFlag;
    }

    public boolean tryAcquire() {
        boolean defaultResult = false;
        boolean reached = false;
        if (System.currentTimeMillis() - enabled < 1000) {
            count++;
            if (count >= maxPerSecond) {
                enabled = 0;
                reached = true;
                count = 0;
            }
        } else {
            enabled = System.currentTimeMillis();
            count = 1;
        }
        // For example, with maxPerSecond 3, calls at 0, 100 and 200 ms return false, false and
        // true. The window then resets, so the next call opens a new one.
        return !reached || !enabledFlag ? defaultResult : true;
    }

}
