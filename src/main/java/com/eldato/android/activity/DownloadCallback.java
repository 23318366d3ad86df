/*
 * Receives one success flag when a document download ends.
 */
package com.eldato.android.activity;

public interface DownloadCallback {
    void onComplete(boolean success);
}
