/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * Runs the SDK's link work one task at a time, in order, on its own thread.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Runner {
    private static final Runner INSTANCE = new Runner();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rua-runner");
        t.setDaemon(true);
        return t;
    });

    private Runner() {
    }

    public static Runner getInstance() {
        return INSTANCE;
    }

    public void run(Runnable task) {
        worker.execute(task);
    }
}
