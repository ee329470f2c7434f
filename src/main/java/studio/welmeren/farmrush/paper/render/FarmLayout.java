/*
 * Computes world positions for one plot's pieces from the arena settings. Animal slots fill a
 * near-square grid inside the pen, and products are scattered around a centre using the golden
 * angle. Feeder, storage, machines and market come straight from configured points through the
 * arena.
 */
package studio.welmeren.farmrush.paper.render;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;

import studio.welmeren.farmrush.core.settings.Box;
import studio.welmeren.farmrush.core.settings.Point;
import studio.welmeren.farmrush.paper.arena.Arena;

public final class FarmLayout {
    static final double EGG_RADIUS = 0.55;
    /**
     * π(3 − √5) ≈ 2.39996 rad, about 137.5°, so consecutive ids never line up in the same
     * direction.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

    private final Arena arena;
    private final int penSlots;

    public FarmLayout(Arena arena, int penSlots) {
        this.arena = Objects.requireNonNull(arena, "arena");
        // Zero would make the column count zero and the grid division below divide by zero.
        if (penSlots < 1) {
            throw new IllegalArgumentException("penSlots");
        }
        this.penSlots = penSlots;
    }

    // Slots are spread over a near-square grid filling the pen.
    public Location animal(int plot, int slot) {
        Box pen = arena.settings().plot(plot).pen();
        // For penSlots = 5 there are 3 columns and 2 rows. In a pen from 0 to 5 by 0 to 3 (6 by 4
        // blocks), slot 4 sits in column 1, row 1, at x = 1.5·6/3 = 3.0, z = 1.5·4/2 = 3.0.
        int columns = (int) Math.ceil(Math.sqrt(penSlots));
        int rows = (penSlots + columns - 1) / columns;
        // Bounds are inclusive block coordinates, hence the +1: a pen from 0 to 5 spans 6 blocks.
        double width = pen.maxX() - pen.minX() + 1;
        double depth = pen.maxZ() - pen.minZ() + 1;
        double x = pen.minX() + ((slot % columns) + 0.5) * width / columns;
        double z = pen.minZ() + ((slot / columns) + 0.5) * depth / rows;
        return new Location(arena.world(), x, pen.minY(), z, 0f, 0f);
    }

    public Location product(int plot, int sourceSlot, long collectibleId) {
        return productBeside(plot, animal(plot, sourceSlot), collectibleId);
    }

    // Successive ids step by the golden angle so nearby products do not overlap.
    public Location productBeside(int plot, Location center, long collectibleId) {
        Box pen = arena.settings().plot(plot).pen();
        double angle = collectibleId * GOLDEN_ANGLE;
        // Keeps the product 0.2 blocks inside the pen edges; the upper limit is max + 0.8 because
        // the last block reaches max + 1.
        double x = clamp(center.getX() + Math.cos(angle) * EGG_RADIUS, pen.minX() + 0.2, pen.maxX() + 0.8);
        double z = clamp(center.getZ() + Math.sin(angle) * EGG_RADIUS, pen.minZ() + 0.2, pen.maxZ() + 0.8);
        return new Location(arena.world(), x, pen.minY(), z, 0f, 0f);
    }

    public Location feeder(int plot) {
        return arena.location(arena.settings().plot(plot).feeder());
    }

    public Location storage(int plot) {
        return arena.location(arena.settings().plot(plot).storage());
    }

    public Optional<Location> machine(int plot, int slot) {
        List<Point> places = arena.settings().plot(plot).machines();
        // Slots beyond the configured machine points give empty rather than throwing.
        return slot < places.size() ? Optional.of(arena.location(places.get(slot))) : Optional.empty();
    }

    public Location market() {
        return arena.location(arena.settings().market());
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
