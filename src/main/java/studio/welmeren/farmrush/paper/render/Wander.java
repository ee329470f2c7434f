/*
 * Moves one animal around a pen by alternating random pauses with straight walks toward random
 * points. Each call to next() is one tick that either holds still or advances a fixed distance.
 * The seeded Random makes the same seed always give the same sequence.
 */
package studio.welmeren.farmrush.paper.render;

import java.util.Random;

import org.bukkit.Location;

import studio.welmeren.farmrush.core.settings.Box;

final class Wander {
    static final double STEP = 0.05;
    private static final double MARGIN = 0.35;
    private static final int MIN_PAUSE_TICKS = 20;
    private static final int PAUSE_SPREAD_TICKS = 60;

    private final Random random;
    private int pause;
    private double targetX;
    private double targetZ;
    private boolean walking;

    Wander(long seed) {
        this.random = new Random(seed);
        // Starts with a 0–59 tick pause so animals created together do not all set off at once.
        this.pause = random.nextInt(PAUSE_SPREAD_TICKS);
    }

    // Returns the next position, or null while pausing between walks.
    Location next(Location from, Box pen) {
        if (!walking) {
            // Post-decrement: a pause of N yields N null returns before the next walk starts.
            if (pause-- > 0) {
                return null;
            }
            // The 0.35 margin keeps targets inside the inclusive block bounds; if the pen is
            // narrower than 0.7 blocks, between() collapses to the minimum.
            targetX = between(pen.minX() + MARGIN, pen.maxX() + 1 - MARGIN);
            targetZ = between(pen.minZ() + MARGIN, pen.maxZ() + 1 - MARGIN);
            walking = true;
        }
        double dx = targetX - from.getX();
        double dz = targetZ - from.getZ();
        double distance = Math.hypot(dx, dz);
        Location to = from.clone();
        // Snaps onto the target when within one step, avoiding overshoot and a divide by zero when
        // already there, then pauses 20–79 ticks.
        if (distance <= STEP) {
            to.setX(targetX);
            to.setZ(targetZ);
            walking = false;
            pause = MIN_PAUSE_TICKS + random.nextInt(PAUSE_SPREAD_TICKS);
        } else {
            to.setX(from.getX() + dx / distance * STEP);
            to.setZ(from.getZ() + dz / distance * STEP);
        }
        // Minecraft yaw is 0 facing +Z, so atan2(-dx, dz) turns the entity toward its target.
        to.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        to.setPitch(0f);
        return to;
    }

    private double between(double min, double max) {
        return min + random.nextDouble() * Math.max(0.0, max - min);
    }
}
