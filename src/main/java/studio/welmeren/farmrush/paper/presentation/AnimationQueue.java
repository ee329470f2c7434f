/*
 * Runs per-tick visual animations under two limits: at most budget steps per tick and at most
 * maxQueued animations waiting. enqueue refuses and counts anything past the limit. tick takes
 * animations from the head, steps each once and puts the unfinished ones back at the tail, which
 * gives round-robin service. safeStep keeps one failing animation from breaking the loop.
 * popBounce is a ready-made two-phase animation for an item display.
 */
package studio.welmeren.farmrush.paper.presentation;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import org.bukkit.entity.ItemDisplay;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Cola acotada con presupuesto por tick.
 *
 * <p>Cada tick atiende a lo que cabe en el presupuesto y lo demás espera su
 * turno; si la cola se desborda, se descarta lo nuevo en vez de comerse la
 * memoria, y se cuenta cuánto se tiró para que se vea.
 */
public final class AnimationQueue {

    public static final int DEFAULT_BUDGET = 16;
    /** Tope duro de animaciones en espera. */
    public static final int DEFAULT_MAX_QUEUED = 128;

    /** Una animación que avanza un cuadro por vez. */
    @FunctionalInterface
    public interface Animation {
        /** @return true mientras tenga algo más que mostrar. */
        boolean step();
    }

    private final int budget;
    private final int maxQueued;
    private final Deque<Animation> queue = new ArrayDeque<>();
    private int executedLastTick;
    /**
     * dropped only ever increases; clear does not reset it.
     */
    private int dropped;

    public AnimationQueue() {
        this(DEFAULT_BUDGET, DEFAULT_MAX_QUEUED);
    }

    public AnimationQueue(int budget, int maxQueued) {
        if (budget < 1) throw new IllegalArgumentException("budget must be >= 1");
        if (maxQueued < 1) throw new IllegalArgumentException("maxQueued must be >= 1");
        this.budget = budget;
        this.maxQueued = maxQueued;
    }

    /**
     * Pide una animación. Si no hay lugar, la descarta a ella, la cuenta como
     * tirada y devuelve false.
     */
    public boolean enqueue(Animation animation) {
        Objects.requireNonNull(animation, "animation");
        // The check is against the current size, so with maxQueued 128 the 129th pending animation
        // is refused while the earlier ones keep running.
        if (queue.size() >= maxQueued) {
            dropped++;
            return false;
        }
        queue.addLast(animation);
        return true;
    }

    /**
     * Un tick: atiende a lo que cabe en el presupuesto. Las que terminan salen de
     * cola; las otras vuelven al final, así ninguna se come la atención de las
     * demás.
     */
    public void tick() {
        int todo = Math.min(budget, queue.size());
        executedLastTick = 0;
        for (int i = 0; i < todo; i++) {
            Animation next = queue.pollFirst();
            if (next == null) break;
            executedLastTick++;
            // An animation that throws is treated as finished and is not put back.
            if (safeStep(next)) {
                queue.addLast(next);
            }
        }
    }

    /**
     * Una animación mala —bug o una clase que no está en esta JVM— no puede tirar
     * el tick entero ni sacar del juego a las demás.
     */
    private static boolean safeStep(Animation animation) {
        try {
            return animation.step();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    public void clear() {
        queue.clear();
        executedLastTick = 0;
    }

    public int size() {
        return queue.size();
    }

    public int budget() {
        return budget;
    }

    /** Animaciones atendidas en el último tick: lo que se mide contra el presupuesto. */
    public int executedLastTick() {
        return executedLastTick;
    }

    /** Cuántas se tiraron porque la cola estaba llena. */
    public int dropped() {
        return dropped;
    }

    /**
     * Rebote de un item display: crece por encima del tamaño objetivo y, cuatro
     * ticks después, se asienta en él.
     */
    public static Animation popBounce(ItemDisplay display, float targetScale) {
        Objects.requireNonNull(display, "display");
        return new Animation() {
            private int phase;       // 0=crecer, 1=asentar
            private int wait;

            @Override
            public boolean step() {
                if (!display.isValid()) return false;
                // wait counts calls to step, not ticks, and each waiting call returns true to stay
                // in the queue.
                if (wait > 0) { wait--; return true; }
                switch (phase) {
                    case 0 -> { // crece sobre el objetivo
                        // With targetScale 2.0 the peak is 2.5, shown slightly raised and
                        // interpolated over 4 ticks.
                        float peak = targetScale * 1.25f;
                        display.setInterpolationDelay(0);
                        display.setInterpolationDuration(4);
                        display.setTransformation(new Transformation(
                                new Vector3f(0f, 0.22f, 0f),
                                new AxisAngle4f(),
                                new Vector3f(peak, peak, peak),
                                new AxisAngle4f()));
                        // After the grow step the next four calls only count down, and the sixth
                        // call runs the settle branch.
                        phase = 1; wait = 4; return true;
                    }
                    default -> { // asentamiento al tamaño real
                        display.setInterpolationDelay(0);
                        display.setInterpolationDuration(4);
                        display.setTransformation(new Transformation(
                                new Vector3f(0f, 0f, 0f),
                                new AxisAngle4f(),
                                new Vector3f(targetScale, targetScale, targetScale),
                                new AxisAngle4f()));
                        // Returning false after settling removes the animation; a display that
                        // became invalid earlier ends it the same way through the validity check
                        // above.
                        return false;
                    }
                }
            }
        };
    }
}
