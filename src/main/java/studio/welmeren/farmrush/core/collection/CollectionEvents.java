/*
 * Groups the domain events published over a product's life on the ground. Each record carries the
 * match and the whole collectible, so a listener can react without looking anything up.
 */
package studio.welmeren.farmrush.core.collection;

import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.events.DomainEvent;

/** Eventos de dominio de la recogida. */
public final class CollectionEvents {

    /**
     * The class only namespaces the nested records and is never instantiated.
     */
    private CollectionEvents() {
    }

    /** Un producto cayó al suelo. */
    public record CollectibleSpawned(MatchId match, Collectible collectible) implements DomainEvent {
    }

    /** Un producto se recogió del suelo. */
    public record CollectibleCollected(MatchId match, Collectible collectible) implements DomainEvent {
    }

    /** Un producto se guardó en el almacén. */
    public record CollectibleStored(MatchId match, Collectible collectible) implements DomainEvent {
    }

    /** Un producto caducó en el suelo y se destruyó. */
    public record CollectibleExpired(MatchId match, Collectible collectible) implements DomainEvent {
    }
}
