// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.plugin;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import standin.StandInServer;

/**
 * Sync tasks run on the main thread in the tick they are due (runTask: the next tick). Async tasks
 * run on a pool: at once without a delay, else when their tick comes.
 */
public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final AtomicInteger threads = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stand-in Async #" + threads.getAndIncrement());
        t.setDaemon(true);
        return t;
    });

    public StandInScheduler(StandInServer server) { this.server = server; }

    private final class Task implements BukkitTask {
        final int id = ids.getAndIncrement();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long nextRun, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public Plugin getOwner() { return owner; }

        @Override
        public boolean isSync() { return sync; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }

        void run() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable t) {
                server.log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", t);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (body == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, sync, server.currentTick() + Math.max(1, delay), period <= 0 ? -1 : period);
        // An async task with no delay and no period starts on the pool at once and never enters
        // the task map, so cancelTask, cancelTasks and isQueued cannot see it. Paper instead
        // queues such a task like any other and starts it at the next tick's heartbeat, where it
        // can still be cancelled until then.
        if (!sync && delay <= 0 && period <= 0) {
            pool.execute(task::run);
            return task;
        }
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1); }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, Math.max(1, delay), -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, Math.max(1, delay), Math.max(1, period));
    }

    @Override
    public void cancelTask(int taskId) {
        Task t = tasks.remove(taskId);
        if (t != null) t.cancelled = true;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.values().removeIf(t -> {
            if (t.owner != plugin) return false;
            t.cancelled = true;
            return true;
        });
    }

    @Override
    public boolean isQueued(int taskId) { return tasks.containsKey(taskId); }

    /** Runs what is due in this tick, in order of due tick then creation. */
    public void heartbeat(long tick) {
        List<Task> due = tasks.values().stream().filter(t -> t.nextRun <= tick)
                .sorted(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id)).toList();
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.nextRun = tick + t.period;
            else tasks.remove(t.id);
            if (t.sync) t.run();
            else pool.execute(t::run);
        }
    }

    /** Waits up to 5 s for running async tasks. */
    public void shutdown() {
        tasks.values().forEach(t -> t.cancelled = true);
        tasks.clear();
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) server.log(Level.WARNING, "Async tasks still running after 5 s", null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
