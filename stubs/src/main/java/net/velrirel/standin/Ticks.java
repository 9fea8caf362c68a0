// Stand-in for the Paper server: ticks and schedulers (one main thread, async delays counted in ticks); see README.
package net.velrirel.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Queues the tasks of all three scheduler interfaces on a tick counter that moves only when tick
 * or waitTicks is called, unlike Paper, whose main thread ticks twenty times a second on its own.
 * Before each tick, waitTicks waits for threads started after this object to go quiet. Async tasks
 * run on daemon worker threads, but their delays and periods count in ticks, not in wall-clock
 * time as on Paper.
 */
final class Ticks implements GlobalRegionScheduler, AsyncScheduler, BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
        Comparator.comparingLong((Task task) -> task.due).thenComparingLong(task -> task.order));
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "StandIn-Async");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger busy = new AtomicInteger();
    private final Logger logger;
    private long tick, order;
    volatile Thread main = Thread.currentThread();
    /** When work last arrived from another thread (or ran): the ticks wait for quiet before going on. */
    volatile long lastActivity = System.nanoTime();
    /** Threads that existed before the server: any later one (plug-in executors) running Java code is async work. */
    private final Set<Thread> older = Set.copyOf(Thread.getAllStackTraces().keySet());

    Ticks(Logger logger) {
        this.logger = logger;
    }

    final class Task implements ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private final boolean async;
        private final StandInEntity entity;
        private final Runnable retired;
        private long due, order;
        private volatile boolean cancelled, done;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long period, boolean async, StandInEntity entity, Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.async = async;
            this.entity = entity;
            this.retired = retired;
        }

        @Override
        public CancelledState cancel() {
            if (cancelled) return CancelledState.CANCELLED_ALREADY;
            if (done) return CancelledState.ALREADY_EXECUTED;
            cancelled = true;
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }

    private Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, boolean async,
                          StandInEntity entity, Runnable retired) {
        Task task = new Task(plugin, body, period, async, entity, retired);
        synchronized (queue) {
            task.due = tick + Math.max(1, delay);
            task.order = order++;
            queue.add(task);
        }
        if (Thread.currentThread() != main) lastActivity = System.nanoTime();
        return task;
    }

    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            tick++;
            while (!queue.isEmpty() && queue.peek().due <= tick) due.add(queue.poll());
        }
        due.forEach(this::fire);
        if (!due.isEmpty()) lastActivity = System.nanoTime();
    }

    private void fire(Task task) {
        if (task.cancelled || !task.plugin.isEnabled()) return;
        if (task.entity != null && !task.entity.valid()) {
            task.cancelled = true;
            if (task.retired != null) task.retired.run();
            return;
        }
        if (task.period > 0) {
            synchronized (queue) {
                task.due = tick + task.period;
                queue.add(task);
            }
        } else {
            task.done = true;
        }
        if (!task.async) {
            invoke(task);
            return;
        }
        busy.incrementAndGet();
        workers.execute(() -> {
            try {
                invoke(task);
            } finally {
                busy.decrementAndGet();
                lastActivity = System.nanoTime();
            }
        });
    }

    private void invoke(Task task) {
        try {
            task.body.accept(task);
        } catch (Throwable error) {
            logger.log(Level.WARNING, "Task of " + task.plugin.getName() + " generated an exception", error);
        }
    }

    /** Runs the ticks (each after a short quiet spell when work is arriving), then lets async work settle. */
    void waitTicks(long ticks) {
        for (long i = 0; i < ticks; i++) {
            quiet(15, 200);
            tick();
        }
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        int extra = 0;
        while (System.nanoTime() < deadline) {
            if (nextTickHasWork() && extra++ < 200) tick();
            else if (busy.get() == 0 && quietFor(100)) return;
            else sleep(2);
        }
    }

    private boolean nextTickHasWork() {
        synchronized (queue) {
            return queue.stream().anyMatch(task -> task.period == 0 && !task.cancelled && task.due <= tick + 1);
        }
    }

    private void quiet(long quietMillis, long maxMillis) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(maxMillis);
        while (!quietFor(quietMillis) && System.nanoTime() < end) sleep(1);
    }

    private boolean quietFor(long millis) {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            Thread.State state = thread.getState();
            if (thread != main && !older.contains(thread) && (state == Thread.State.BLOCKED || state == Thread.State.RUNNABLE
                && !(entry.getValue().length > 0 && entry.getValue()[0].getClassName().startsWith("sun.nio.")))) {
                lastActivity = System.nanoTime();
                break;
            }
        }
        return System.nanoTime() - lastActivity >= TimeUnit.MILLISECONDS.toNanos(millis);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    void shutdown() throws InterruptedException {
        synchronized (queue) {
            queue.clear();
        }
        workers.shutdown();
        workers.awaitTermination(5, TimeUnit.SECONDS);
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        schedule(plugin, task -> run.run(), 1, 0, false, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        // Times round up to 50 ms ticks, so 120 ms becomes (120 + 49) / 50 = 3 ticks. A zero
        // period still repeats every tick, and Paper's async scheduler keeps real time instead.
        return schedule(plugin, task, ticks(initialDelay, unit), Math.max(1, ticks(period, unit)), true, null, null);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        execute(plugin, task);
        // The returned BukkitTask holds no link to the queued task, so it cannot cancel it as a
        // Bukkit task can.
        return new BukkitTask() {};
    }

    EntityScheduler entity(StandInEntity entity) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return entity.valid() ? schedule(plugin, task, delayTicks, 0, false, entity, retired) : null;
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                                long initialDelayTicks, long periodTicks) {
                return entity.valid()
                    ? schedule(plugin, task, initialDelayTicks, Math.max(1, periodTicks), false, entity, retired) : null;
            }
        };
    }

    /** Game time: 1 tick = 50 ms. */
    private static long ticks(long time, TimeUnit unit) {
        return (unit.toMillis(time) + 49) / 50;
    }
}
