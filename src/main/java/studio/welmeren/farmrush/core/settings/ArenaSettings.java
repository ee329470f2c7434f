/*
 * Holds one arena's validated layout and decides whether it can host a given match mode. The
 * compact constructor rejects a null id, world, bounds or market and freezes the plot list.
 * plots() and plot(index) read that frozen list, and supports() combines the optional mode lock
 * with a plot-count check.
 */
package studio.welmeren.farmrush.core.settings;

import java.util.List;
import java.util.Objects;

import studio.welmeren.farmrush.core.match.MatchMode;

/**
 * Una arena validada: sus límites, sus parcelas, el punto del mercado y,
 * opcionalmente, el modo en el que puede jugarse.
 *
 * <p>Una arena solo admite un modo si tiene al menos
 * {@link MatchMode#targetPlayers()} parcelas.
 */
public record ArenaSettings(
        String id,
        boolean enabled,
        String world,
        Box bounds,
        List<PlotSettings> plotList,
        Point market,
        /**
         * Modo para el que está pensada la arena, o {@code null} si entra en
         * cualquiera para el que tenga parcelas.
         */
        MatchMode mode) {

    /** Arena sin límite de modo. */
    public ArenaSettings(String id, boolean enabled, String world, Box bounds,
                         List<PlotSettings> plotList, Point market) {
        // Delegates with a null mode, so supports() accepts any mode for which the arena has
        // enough plots.
        this(id, enabled, world, bounds, plotList, market, null);
    }

    public ArenaSettings {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(bounds, "bounds");
        Objects.requireNonNull(market, "market");
        // List.copyOf makes an unmodifiable copy and throws on a null list or a null element, so
        // later changes to the caller's list never reach the arena.
        plotList = List.copyOf(plotList);
    }

    public int plots() {
        return plotList.size();
    }

    public PlotSettings plot(int index) {
        return plotList.get(index);
    }

    /** La arena admite el modo si no está fijada a otro y tiene parcelas suficientes. */
    public boolean supports(MatchMode requested) {
        Objects.requireNonNull(requested, "requested");
        if (mode != null && mode != requested) {
            return false;
        }
        // Example: with 4 plots and a mode whose targetPlayers() is 6, this returns false. With 6
        // or more plots it returns true.
        return plots() >= requested.targetPlayers();
    }
}
