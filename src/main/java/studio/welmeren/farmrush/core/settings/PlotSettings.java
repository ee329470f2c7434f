/*
 * Describes one arena plot's fixed points and pen area. The four-point constructor supplies an
 * empty machine list, and the compact constructor rejects null points and freezes the machines.
 */
package studio.welmeren.farmrush.core.settings;

import java.util.List;
import java.util.Objects;

/**
 * Una parcela de la arena: aparición, corral, comedero, almacén y máquinas.
 */
public record PlotSettings(
        Point spawn,
        Box pen,
        Point feeder,
        Point storage,
        /** Posiciones de las máquinas de esta parcela; puede estar vacía. */
        List<Point> machines) {

    /** Parcela sin máquinas propias. */
    public PlotSettings(Point spawn, Box pen, Point feeder, Point storage) {
        this(spawn, pen, feeder, storage, List.of());
    }

    public PlotSettings {
        Objects.requireNonNull(spawn, "spawn");
        Objects.requireNonNull(pen, "pen");
        Objects.requireNonNull(feeder, "feeder");
        Objects.requireNonNull(storage, "storage");
        // A null machines list or a null entry in it throws here.
        machines = List.copyOf(machines);
    }
}
