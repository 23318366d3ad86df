package com.eldato.android.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool of background threads for image retrievals and other short jobs that must not
 * run on the UI thread.
 */
public class BackgroundExecutor {

    private static final int THREADS = 4;
    private static BackgroundExecutor instance;

    private ExecutorService executor = Executors.newFixedThreadPool(THREADS);

    public static synchronized BackgroundExecutor getInstance() {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
