/* Stand-in of the platform's thread pools: tasks run on pool threads carrying the caller's
 * request context; the host console waits for them before its next line. */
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
    private static final List<Future<?>> RUNNING = new ArrayList<>();

    public static synchronized void executeOnce(String name, Runnable task) {
        RequestContext ctx = RequestContext.get().copy();
        RUNNING.add(POOL.submit(() -> {
            RequestContext.set(ctx);
            task.run();
        }));
    }

    /** Waits for every task started so far. */
    public static void awaitAll() throws Exception {
        while (true) {
            Future<?> next;
            synchronized (ThreadPools.class) {
                if (RUNNING.isEmpty()) {
                    return;
                }
                next = RUNNING.remove(0);
            }
            next.get();
        }
    }
}
