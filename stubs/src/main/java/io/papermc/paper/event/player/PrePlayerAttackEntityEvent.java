// Stand-in for the Paper server API, written for this project.
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PrePlayerAttackEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity attacked;
    private final boolean willAttack;
    private boolean cancelled;

    public PrePlayerAttackEntityEvent(Player player, Entity attacked, boolean willAttack) {
        super(player);
        this.attacked = attacked;
        this.willAttack = willAttack;
        this.cancelled = !willAttack;
    }

    public Entity getAttacked() { return attacked; }

    /** False when the attack would not go through anyway (the event then starts cancelled). */
    public boolean willAttack() { return willAttack; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) {
        if (!willAttack) return;
        this.cancelled = cancel;
    }
}
