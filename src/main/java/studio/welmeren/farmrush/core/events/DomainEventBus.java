/*
 * Delivers domain events synchronously to handlers registered by event class, including handlers
 * registered for a supertype. Events published from inside a handler are queued and delivered
 * after the current one, in order, by the outermost publish call. A handler throwing a
 * RuntimeException is logged and stops neither other handlers nor later events.
 */
package studio.welmeren.farmrush.core.events;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import studio.welmeren.farmrush.core.common.GameLogger;

/** Distribuidor síncrono por tipo con cola anidada FIFO y aislamiento ante suscriptores. */
public final class DomainEventBus {
    private record Subscription<E extends DomainEvent>(Class<E> type, Consumer<? super E> handler) {
        void deliver(DomainEvent event) {
            handler.accept(type.cast(event));
        }
    }

    /**
     * Insertion-ordered, so handlers run grouped by the order their types were first subscribed;
     * an event matching several keys reaches every group.
     */
    private final Map<Class<?>, List<Subscription<?>>> byType = new LinkedHashMap<>();
    private final Deque<DomainEvent> pending = new ArrayDeque<>();
    private final GameLogger logger;
    /**
     * True while a publish call drains the queue; nested calls only enqueue.
     */
    private boolean dispatching;
    private long published;

    public DomainEventBus(GameLogger logger) {
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /** Registra un suscriptor para un tipo y sus subtipos. */
    public <E extends DomainEvent> void subscribe(Class<E> type, Consumer<? super E> handler) {
        byType.computeIfAbsent(type, key -> new ArrayList<>()).add(new Subscription<>(type, handler));
    }

    /** Publica un evento; la recursividad se encola y procesa tras completar la actual. */
    public void publish(DomainEvent event) {
        Objects.requireNonNull(event, "event");
        pending.addLast(event);
        if (dispatching) {
            return;
        }
        dispatching = true;
        try {
            while (!pending.isEmpty()) {
                deliver(pending.pollFirst());
            }
        } finally {
            // Reset even if an Error escapes a handler, so later publish calls dispatch again;
            // events left queued go out with the next publish.
            dispatching = false;
        }
    }

    /** Número de eventos entregados desde la construcción. */
    public long publishedCount() {
        return published;
    }

    private void deliver(DomainEvent event) {
        // Counted even when no handler matches the event.
        published++;
        for (var entry : byType.entrySet()) {
            if (!entry.getKey().isInstance(event)) {
                continue;
            }
            // The copy lets a handler subscribe to this same type without disturbing the loop; the
            // new handler only sees later events.
            for (Subscription<?> subscription : List.copyOf(entry.getValue())) {
                try {
                    subscription.deliver(event);
                } catch (RuntimeException error) {
                    logger.warn("Error en un suscriptor de " + event.getClass().getSimpleName(), error);
                }
            }
        }
    }
}
