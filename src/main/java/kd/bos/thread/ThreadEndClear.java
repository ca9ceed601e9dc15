/*
 * Starts a daemon timer when the class is first used, for example by the first addListener. One
 * minute later, and every minute after that, the timer collects the ids of all live threads and
 * passes that set to each listener in the order they were added.
 */
package kd.bos.thread;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程结束清理：每分钟以存活线程的id集合通知监听器，以便清理已结束线程的数据
 */
public class ThreadEndClear {

    private static final Logger logger = LoggerFactory.getLogger(ThreadEndClear.class);
    private static final long PERIOD = 60 * 1000L;
    /**
     * A copy-on-write list lets addListener run while the timer thread walks the listeners.
     */
    private static final List<Consumer<Set<Long>>> listeners = new CopyOnWriteArrayList<>();

    static {
        // A daemon thread, so the timer never keeps the JVM from exiting.
        new Timer("ThreadEndClear", true).schedule(new TimerTask() {
            @Override
            public void run() {
                Set<Long> alive = new HashSet<>();
                // The set is a snapshot: a thread that ends right after this point still counts as
                // alive until the next run.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    alive.add(thread.getId());
                }
                for (Consumer<Set<Long>> listener : listeners) {
                    // A failing listener must not end the timer thread.
                    try {
                        listener.accept(alive);
                    } catch (RuntimeException e) {
                        logger.warn("ThreadEndClear listener failed", e);
                    }
                }
            }
        }, PERIOD, PERIOD);
    }

    public static void addListener(Consumer<Set<Long>> listener) {
        listeners.add(listener);
    }
}
