/*
 * Keeps a LIFO stack of named teardown actions that runAll pops and runs one at a time, timing
 * each one and logging its outcome. A RuntimeException from a step is logged and counted, and the
 * loop moves on to the next step; the returned count tells the caller whether shutdown was clean.
 */
package studio.welmeren.farmrush.paper.bootstrap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Closes plugin resources in reverse startup order and surfaces every outcome.
 *
 * <p>A failing step never hides the steps after it. Each step gets its own
 * log line with the time it took, which is what makes a slow or stuck shutdown
 * diagnosable from the console.
 */
public final class ShutdownManager {

    private record Step(String name, Runnable action) {
    }

    private final Deque<Step> steps = new ArrayDeque<>();
    private final Logger logger;

    public ShutdownManager(Logger logger) {
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Registers a step. Steps run in the reverse of registration order, so
     * whatever was started last is stopped first.
     */
    public void register(String name, Runnable action) {
        // push adds to the head of the deque, so if A is registered and then B, runAll pops B
        // first.
        steps.push(new Step(Objects.requireNonNull(name, "name"), Objects.requireNonNull(action, "action")));
    }

    /**
     * Runs every remaining step and clears the queue.
     *
     * @return how many steps failed; zero means a clean shutdown
     */
    public int runAll() {
        int failures = 0;
        // Steps are removed as they run, so a second call finds the deque empty and returns zero.
        while (!steps.isEmpty()) {
            Step step = steps.pop();
            long startedAt = System.nanoTime();
            try {
                step.action().run();
                logger.info("Apagado: " + step.name() + " detenido en "
                        + elapsedMillis(startedAt) + " ms");
            } catch (RuntimeException e) {
                failures++;
                logger.log(Level.SEVERE, "Apagado: error al detener " + step.name(), e);
            }
        }
        return failures;
    }

    /** Steps not yet run. */
    public int pendingSteps() {
        return steps.size();
    }

    static long elapsedMillis(long startedAtNanos) {
        // Integer division truncates, so 1_999_999 ns gives 1 ms.
        return (System.nanoTime() - startedAtNanos) / 1_000_000L;
    }
}
