/*
 * One instance is made when the class loads, so every caller's runnables share a single queue and
 * a single worker.
 */
package com.garbelix.wrapper.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared background executor of the wrapper. Runnables given to execute run one after another
 * on its own thread, off the caller's thread.
 */
public class GPCExcutor {
    private static final GPCExcutor INSTANCE = new GPCExcutor();

    /**
     * A single-thread executor starts a new worker if a task throws, so one failing runnable does
     * not stop the ones queued after it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private GPCExcutor() {
    }

    public static GPCExcutor instance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
