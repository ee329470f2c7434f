/*
 * Drives match logic from one repeating scheduler task and times each call. Every tick runs the
 * animation pass and records its duration; every twentieth tick also runs the per-second logic,
 * whose time goes through record into a separate ring buffer and may raise a rate-limited warning.
 * The two ring buffers and their counters are the shared state read by the percentile queries and
 * describe. stop cancels the task; a later start schedules a new one while the tick counter keeps
 * counting.
 */
package studio.welmeren.farmrush.paper.tick;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import studio.welmeren.farmrush.paper.match.MatchManager;

/**
 * El reloj del juego. Dos cadencias:
 *
 * - Una vez por segundo, la lógica de partida ({@link MatchManager#tickSecond()}).
 * - Cada tick, la animación ({@link MatchManager#animate()}).
 *
 * Mide la duración de ambas en ventanas circulares y avisa cuando la lógica de
 * segundo supera el presupuesto configurado.
 */
public final class GameTickEngine {

    /**
     * Ticks between per-second logic runs, matching the normal server rate of 20 ticks per second.
     */
    static final int SECOND_TICKS = 20;
    /** Antirrebote del aviso de presupuesto: como mucho uno al minuto. */
    private static final long WARN_EVERY_TICKS = 1200L;

    /** Número de muestras que guarda cada ventana de latencia. */
    private static final int WINDOW = SECOND_TICKS * 15;

    private final Plugin plugin;
    private final MatchManager matches;
    private final Logger logger;
    private final long budgetNanos;

    /**
     * 300 slots each: 15 seconds of animation samples but 300 seconds of per-second samples.
     */
    private final long[] secondSamples = new long[WINDOW];
    private final long[] animateSamples = new long[WINDOW];
    /**
     * The index is the next slot to write, and the count grows to WINDOW and stays there; until
     * full, samples sit in slots 0 to count-1, which percentileMillis relies on.
     */
    private int secondIndex;
    private int secondCount;
    private int animateIndex;
    private int animateCount;

    private BukkitTask task;
    private long tick;
    /**
     * Starting at -1200 lets the first eligible second warn, since tick - (-1200) is already at
     * least 1200.
     */
    private long lastWarningTick = -WARN_EVERY_TICKS;
    private long lastDurationNanos;
    private long maxDurationNanos;

    public GameTickEngine(Plugin plugin, MatchManager matches, int budgetWarnMillis) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.matches = Objects.requireNonNull(matches, "matches");
        this.logger = plugin.getLogger();
        // Long multiplication avoids int overflow, e.g. 50 ms becomes 50,000,000 ns.
        this.budgetNanos = budgetWarnMillis * 1_000_000L;
    }

    /** Arranca el reloj si no estaba en marcha. */
    public void start() {
        if (task == null) {
            // The null check prevents scheduling twice; the task starts after 1 tick and repeats
            // every tick.
            task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        }
    }

    /** Detiene el reloj; idempotente. */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    void tick() {
        tick++;
        long animStart = System.nanoTime();
        matches.animate();
        recordAnimate(System.nanoTime() - animStart);
        // The per-second logic runs on ticks 20, 40, 60 and so on.
        if (tick % SECOND_TICKS != 0L) return;
        // Read before tickSecond so a match that starts during this call can be detected.
        boolean startedBefore = matches.anyMatchStarted();
        long start = System.nanoTime();
        matches.tickSecond();
        // A cold start is the very first second (tick 20) or a second in which a match started for
        // the first time.
        record(System.nanoTime() - start, tick == SECOND_TICKS || (!startedBefore && matches.anyMatchStarted()));
    }

    private void recordAnimate(long durationNanos) {
        animateSamples[animateIndex] = durationNanos;
        animateIndex = (animateIndex + 1) % WINDOW;
        if (animateCount < WINDOW) animateCount++;
    }

    /** Apunta la duración de una lógica de segundo y avisa si supera el presupuesto;
     *  los arranques en frío no cuentan para la ventana ni para el aviso. */
    void record(long durationNanos, boolean coldStart) {
        lastDurationNanos = durationNanos;
        // The maximum includes cold starts and is never reset.
        maxDurationNanos = Math.max(maxDurationNanos, lastDurationNanos);
        if (!coldStart) {
            secondSamples[secondIndex] = durationNanos;
            secondIndex = (secondIndex + 1) % WINDOW;
            if (secondCount < WINDOW) secondCount++;
        }
        // A warning needs an over-budget, non-cold run and 1200 ticks since the last one; a
        // warning at tick 40 blocks the next until tick 1240.
        if (!coldStart && lastDurationNanos > budgetNanos && tick - lastWarningTick >= WARN_EVERY_TICKS) {
            lastWarningTick = tick;
            logger.warning("El motor de juego tardó " + (lastDurationNanos / 1e6)
                    + " ms en un tick (límite " + (budgetNanos / 1_000_000L) + " ms)");
        }
    }

    /** Percentil [0,1] de las lógicas de segundo de la ventana actual, en ms. */
    public double secondPercentileMillis(double q) {
        return percentileMillis(secondSamples, secondCount, q);
    }

    /** Percentil [0,1] de las pasadas de animación por tick, en ms. */
    public double animatePercentileMillis(double q) {
        return percentileMillis(animateSamples, animateCount, q);
    }

    /** MSPT medio del servidor, o -1 si la plataforma no lo ofrece. */
    public double serverMspt() {
        try {
            // getAverageTickTime may be absent on some server implementations, which shows up as a
            // LinkageError and gives -1.
            return plugin.getServer().getAverageTickTime();
        } catch (RuntimeException | LinkageError e) {
            return -1D;
        }
    }

    private static double percentileMillis(long[] ring, int count, double q) {
        if (count == 0) return 0D;
        // Once full the whole ring is copied regardless of write order, which sorting makes
        // irrelevant.
        long[] copy = Arrays.copyOf(ring, count);
        Arrays.sort(copy);
        // Floor-based rank clamped into range: with 300 samples and q = 0.99, floor(0.99 × 299) =
        // 296.
        int idx = Math.min(count - 1, Math.max(0, (int) Math.floor(q * (count - 1))));
        return copy[idx] / 1e6D;
    }

    /** Lo que se le cuenta al staff: cómo va el motor ahora y en el peor momento. */
    public String describe() {
        double mspt = serverMspt();
        String base = String.format(Locale.ROOT,
                "tick %d · último %.2f ms · p50 %.2f ms · p99 %.2f ms · máximo %.2f ms · anim p99 %.2f ms",
                tick, lastDurationNanos / 1e6, secondPercentileMillis(0.5),
                secondPercentileMillis(0.99), maxDurationNanos / 1e6, animatePercentileMillis(0.99));
        // MSPT is appended only when the server reports it.
        return mspt >= 0D ? base + String.format(Locale.ROOT, " · MSPT %.2f ms", mspt) : base;
    }
}
