// Stand-in for the platform's thread pools: a task runs at once on the caller's thread (or waits while the host holds the pool).
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;

public class ThreadPools {
    private static final List<Runnable> HELD = new ArrayList<>();
    private static boolean holding;

    public static void executeOnce(String name, Runnable task) {
        synchronized (HELD) {
            if (holding) {
                HELD.add(task);
                return;
            }
        }
        task.run();
    }

    /** The host's switch: while on, tasks wait, as on a busy pool, until runHeld. */
    public static void hold(boolean on) {
        synchronized (HELD) {
            holding = on;
        }
    }

    /** Runs the waiting tasks in order. */
    public static void runHeld() {
        List<Runnable> tasks;
        synchronized (HELD) {
            tasks = new ArrayList<>(HELD);
            HELD.clear();
        }
        tasks.forEach(Runnable::run);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
