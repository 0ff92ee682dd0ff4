/* Stand-in of the platform's thread pools: tasks run on pool threads carrying the caller's
 * request context, after the request that started them is answered (the console's line); the host
 * console waits for them before its next line. */
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private static final List<Runnable> QUEUED = new ArrayList<>();
    private static final List<Future<?>> RUNNING = new ArrayList<>();

    /** Queues the task; it starts once the request that queued it is answered. */
    public static synchronized void executeOnce(String name, Runnable task) {
        RequestContext ctx = RequestContext.get().copy();
        QUEUED.add(() -> {
            RequestContext.set(ctx);
            task.run();
        });
    }

    /** The end of a request: starts the queued tasks and waits for every task, including those they queue. */
    public static void awaitAll() throws Exception {
        while (true) {
            Future<?> next;
            synchronized (ThreadPools.class) {
                QUEUED.forEach(task -> RUNNING.add(POOL.submit(task)));
                QUEUED.clear();
                if (RUNNING.isEmpty()) {
                    return;
                }
                next = RUNNING.remove(0);
            }
            next.get();
        }
    }
}
