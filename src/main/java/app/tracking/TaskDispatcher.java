/*
 * Funnels Runnables through an unbounded deque into a thread pool. A single background thread,
 * started in the constructor, takes tasks from the deque one at a time and submits them to the
 * executor. Tasks the pool rejects go back onto the deque through requeue, which callers can also
 * use to add work.
 */
package app.tracking;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskDispatcher {

    public static TaskDispatcher dispatcher = null;

    public LinkedBlockingDeque taskQueue;

    public ThreadPoolExecutor executor;

    public Runnable worker;

    public String tag = TaskDispatcher.class.getSimpleName();

    public TaskDispatcher() {
        // Created without a capacity, so put only blocks once Integer.MAX_VALUE tasks are waiting.
        this.taskQueue = new LinkedBlockingDeque();
        this.worker = new Runnable() {

            public Runnable current = null;

            @Override
            public void run() {
                while (true) {
                    try {
                        // take blocks until a task is queued; an interrupt is only printed, and
                        // the loop goes on waiting.
                        this.current = (Runnable) TaskDispatcher.this.getTaskQueue().take();
                        synchronized (this) {
                            TaskDispatcher.this.getExecutor().execute(this.current);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // With one core thread and a 100-slot queue, extra threads start only once the queue is
        // full. One busy thread plus 100 queued tasks come first, then up to 100 threads, so the
        // 201st outstanding task is rejected.
        this.executor = new ThreadPoolExecutor(1, 100, 15, TimeUnit.SECONDS,
                new ArrayBlockingQueue(100), new RejectedExecutionHandler() {

            // Tasks the pool cannot take are put back into the queue
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                TaskDispatcher.this.requeue(r);
            }
        });

        new Thread(this.worker).start();
    }

    private LinkedBlockingDeque getTaskQueue() {
        return this.taskQueue;
    }

    private ThreadPoolExecutor getExecutor() {
        return this.executor;
    }

    public static TaskDispatcher getInstance() {
        if (dispatcher == null) {
            dispatcher = new TaskDispatcher();
            return dispatcher;
        }
        return dispatcher;
    }

    public void requeue(Runnable task) {
        SentryLogcatAdapter.w(this.tag, task.getClass().getSimpleName());
        try {
            this.taskQueue.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
