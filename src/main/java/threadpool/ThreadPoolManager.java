/*
 * Sends background jobs to one process-wide cached thread pool, reached through an eagerly built
 * singleton; the pool creates threads on demand and reuses idle ones.
 */
package threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for short background jobs (socket work off the main thread).
 */
public class ThreadPoolManager {
    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns at once and the task runs later on a pool thread, so any exception it throws never
     * reaches the caller.
     */
    public void execute(Runnable task) {
        pool.execute(task);
    }
}
