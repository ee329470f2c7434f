// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

public class EntityDropItemEvent extends EntityEvent implements Cancellable {
    private final Item drop;
    private boolean cancel;

    public EntityDropItemEvent(Entity entity, Item drop) {
        super(entity);
        this.drop = drop;
    }

    public Item getItemDrop() { return drop; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
