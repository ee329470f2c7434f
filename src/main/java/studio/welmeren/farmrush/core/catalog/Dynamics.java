/*
 * Describes the market: the multiplier rotation, the event schedule with its templates, and
 * progression stages. It is validated here only for internal consistency. Catalog.with checks
 * event targets and stage unlocks against the catalog.
 */
package studio.welmeren.farmrush.core.catalog;

import java.util.List;

/// El mercado dinámico: multiplicadores, eventos y etapas.
public record Dynamics(
        /// Duración de cada rotación de multiplicador (>= 1 ms).
        long cycleMillis,
        /// Variación mínima y máxima en porcentaje (100 = sin cambio). Ambas >= 1.
        int minPercent,
        int maxPercent,
        /// Momento del primer evento y cada cuánto hay otro.
        long firstEventMillis,
        long eventIntervalMillis,
        List<EventDef> events,
        List<StageDef> stages) {

    /// Sin mercado dinámico: multiplicadores neutros, sin eventos ni etapas.
    public static final Dynamics NONE = new Dynamics(60_000, 100, 100, 0, 1, List.of(), List.of());

    public Dynamics {
        // Immutable copies; a null list or element throws NullPointerException.
        events = List.copyOf(events);
        stages = List.copyOf(stages);
        // minPercent may equal maxPercent, as in NONE, where both are 100 and the multiplier never
        // moves.
        if (cycleMillis < 1 || minPercent < 1 || maxPercent < minPercent
                || firstEventMillis < 0 || eventIntervalMillis < 1) {
            throw new IllegalArgumentException("Mercado no válido");
        }
        // Events cannot overlap. With eventIntervalMillis 60_000, an event lasting 60_000 passes
        // and one lasting 90_000 throws.
        if (events.stream().anyMatch(event -> event.durationMillis() > eventIntervalMillis)) {
            throw new IllegalArgumentException("Un evento no puede durar más que el intervalo entre eventos");
        }
    }
}
