/*
 * Derives match progression from the catalog's dynamics, a seed and an instant: stage unlocks, the
 * active global event and per-cycle price percentages. Nothing is stored between calls, so the
 * same catalog, seed and instant always give the same answer. Event selection depends on product
 * obtainability, which depends on machine unlocks, and every random draw comes from one seeded
 * generator keyed by an index and a salt.
 */
package studio.welmeren.farmrush.core.event;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import studio.welmeren.farmrush.core.catalog.Catalog;
import studio.welmeren.farmrush.core.catalog.Dynamics;
import studio.welmeren.farmrush.core.catalog.EventDef;
import studio.welmeren.farmrush.core.catalog.StageDef;
import studio.welmeren.farmrush.core.common.ActionGate;
import studio.welmeren.farmrush.core.common.ModifierTarget;
import studio.welmeren.farmrush.core.common.ProductKey;

/**
 * Cronología pura de la partida. Cada cálculo es una función de la semilla y del instante:
 * sin estado mutable y determinista.
 */
public final class Timeline {
    /**
     * Evento activo en un instante, con su definición y su ventana exacta.
     */
    public record ActiveEvent(EventDef def, long startsAtMillis, long endsAtMillis) {}

    private final Catalog catalog;
    private final Dynamics rules;
    private final long seed;

    public Timeline(Catalog catalog, long seed) {
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.rules = catalog.dynamics();
        this.seed = seed;
    }

    /**
     * Una referencia está desbloqueada cuando se han alcanzado todas las etapas que la
     * desbloquean; si ninguna etapa la menciona, lo está siempre.
     */
    public boolean unlocked(String reference, long atMillis) {
        // allMatch over an empty stream is true, which is why a reference that no stage lists
        // counts as unlocked.
        return rules.stages().stream()
                .filter(stage -> stage.unlocks().contains(reference))
                .allMatch(stage -> atMillis >= stage.atMillis());
    }

    /**
     * Etapas alcanzadas, según la línea de tiempo.
     */
    public List<StageDef> reached(long atMillis) {
        return rules.stages().stream().filter(stage -> atMillis >= stage.atMillis()).toList();
    }

    /**
     * Instante en que una referencia queda disponible: el de la etapa más tardía que la
     * desbloquea. Devuelve {@code 0L} si ninguna etapa la menciona.
     */
    public long unlocksAtMillis(String reference) {
        return rules.stages().stream()
                .filter(s -> s.unlocks().contains(reference))
                .mapToLong(StageDef::atMillis).max().orElse(0L);
    }

    /**
     * Un producto es obtenible en un instante si proviene de algún animal o de una máquina ya
     * desbloqueada en ese instante.
     */
    public boolean obtainable(ProductKey product, long atMillis) {
        // Animal products count as obtainable at any instant; only machine outputs are gated,
        // through the reference made of machine: plus the machine key.
        return catalog.animals().values().stream().anyMatch(a -> a.product().equals(product))
                || catalog.machines().values().stream().anyMatch(
                        m -> m.output().equals(product) && unlocked("machine:" + m.key(), atMillis));
    }

    /**
     * Evento global activo en {@code atMillis}, o vacío. El primer evento arranca en
     * {@link Dynamics#firstEventMillis()} y se repiten con intervalo fijo; cada ocurrencia
     * elige un evento mediante un sorteo determinista y dura lo que indique su definición.
     *
     * <p>Los eventos de precio de venta sobre productos que aún no son obtenibles al inicio de
     * la ocurrencia quedan fuera del sorteo.
     */
    public Optional<ActiveEvent> eventAt(long atMillis) {
        if (rules.events().isEmpty() || atMillis < rules.firstEventMillis()) {
            return Optional.empty();
        }
        // With firstEventMillis 60000, interval 300000 and atMillis 700000, number is 2 and start
        // is 660000; the interval is a divisor and must not be zero.
        long number = (atMillis - rules.firstEventMillis()) / rules.eventIntervalMillis();
        long start = rules.firstEventMillis() + number * rules.eventIntervalMillis();

        // Obtainability is tested at the occurrence start, not at atMillis, so every instant
        // inside one occurrence sees the same options and the same draw.
        List<EventDef> options = rules.events().stream()
                .filter(e -> e.target() != ModifierTarget.SELL_PRICE
                        || obtainable(ProductKey.of(e.targetKey()), start))
                .toList();
        if (options.isEmpty()) {
            return Optional.empty();
        }
        // The draw is salted with the occurrence number, so for a given seed the chosen event is
        // fixed for the whole occurrence.
        EventDef def = options.get(random(number, "event").nextInt(options.size()));
        long end = start + def.durationMillis();
        // When the duration is shorter than the interval, instants after start plus durationMillis
        // in the same occurrence yield empty.
        return atMillis < end ? Optional.of(new ActiveEvent(def, start, end)) : Optional.empty();
    }

    public long cycleAt(long atMillis) {
        // Negative instants are clamped to cycle 0; with cycleMillis 60000, atMillis 150000 falls
        // in cycle 2.
        return Math.max(0L, atMillis) / rules.cycleMillis();
    }

    /**
     * Porcentaje de precio del ciclo en puntos base: neutro en el ciclo 0 y, después, un sorteo
     * determinista por producto entre el mínimo y el máximo.
     */
    public int cycleBasisPoints(ProductKey product, long atMillis) {
        long cycle = cycleAt(atMillis);
        if (cycle == 0L || rules.minPercent() == rules.maxPercent()) {
            // When min equals max no draw is made and the fixed percent is scaled to basis points.
            return cycle == 0L ? ActionGate.NEUTRAL : rules.minPercent() * 100;
        }
        // The range is inclusive: min 80 and max 120 give span 41, so results run from 8000 to
        // 12000, drawn anew per product and per cycle.
        int span = rules.maxPercent() - rules.minPercent() + 1;
        return (rules.minPercent()
                + random(cycle, product.value()).nextInt(span)) * 100;
    }

    /**
     * Efecto en puntos base del evento activo sobre el objetivo y la clave dados; vale el
     * neutro (10000) cuando ningún evento activo los afecta en ese instante.
     */
    public int eventBasisPoints(ModifierTarget target, String key, long atMillis) {
        // Both target and key must match; a percent of 150 becomes 15000 basis points.
        return eventAt(atMillis)
                .filter(e -> e.def().target() == target && e.def().targetKey().equals(key))
                .map(e -> e.def().percent() * 100)
                .orElse(ActionGate.NEUTRAL);
    }

    private Random random(long index, String salt) {
        // Folds seed, index and the salt's hash into one 64-bit seed by multiplying each by a
        // fixed constant and mixing high bits down; a new Random per call makes each index and
        // salt pair give the same sequence regardless of earlier calls.
        long mixed = seed * 0x9E3779B97F4A7C15L
                + index * 0xBF58476D1CE4E5B9L
                + salt.hashCode() * 0x94D049BB133111EBL;
        mixed ^= mixed >>> 31;
        Random random = new Random(mixed);
        random.nextInt();
        return random;
    }
}
