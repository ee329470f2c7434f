/*
 * Keeps farm mobs under match control. An entity counts as a farm mob when EntityTags.matchOf
 * returns a value for it. Clicks go to MatchManager.handleEntityClick, while damage and item drops
 * on those mobs are cancelled. Handlers run at LOW priority, ahead of listeners at higher
 * priorities.
 */
package studio.welmeren.farmrush.paper.listener;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

import studio.welmeren.farmrush.paper.match.MatchManager;
import studio.welmeren.farmrush.paper.render.EntityTags;

/**
 * Interacción con los mobs de la granja: los clics se entregan a las partidas y el daño y los
 * drops vanilla de esos mobs se cancelan.
 */
public final class FarmInteractionListener implements Listener {

    private final MatchManager matches;
    private final EntityTags tags;

    public FarmInteractionListener(MatchManager matches, EntityTags tags) {
        this.matches = Objects.requireNonNull(matches, "matches");
        this.tags = Objects.requireNonNull(tags, "tags");
    }

    /** Clic derecho sobre un mob de la granja: se cancela la interacción vanilla y se entrega a la partida. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onRightClick(PlayerInteractEntityEvent event) {
        // Untagged entities keep their normal interaction.
        if (tags.matchOf(event.getRightClicked()).isEmpty()) {
            return;
        }
        // The event is cancelled for both hands, so vanilla interaction never happens, but only
        // the main hand reaches the match.
        event.setCancelled(true);
        // El evento se emite una vez por mano; solo se atiende la principal.
        if (event.getHand() == EquipmentSlot.HAND) {
            matches.handleEntityClick(event.getPlayer(), event.getRightClicked());
        }
    }

    /** Clic izquierdo sobre un mob: si la partida lo atiende, se cancela el ataque. */
    @EventHandler(priority = EventPriority.LOW)
    public void onLeftClick(PrePlayerAttackEntityEvent event) {
        // Because ignoreCancelled is off, cancelled events still arrive. The handler returns only
        // when the event is already cancelled and willAttack is true.
        if (event.willAttack() && event.isCancelled()) {
            return;
        }
        // No tag check happens here: every left click is offered to the match, and the attack is
        // cancelled only when handleEntityClick returns true.
        if (matches.handleEntityClick(event.getPlayer(), event.getAttacked())) {
            event.setCancelled(true);
        }
    }

    /** Los mobs de la granja no reciben daño. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Cancels every damage cause, not only player attacks.
        if (tags.matchOf(event.getEntity()).isPresent()) {
            event.setCancelled(true);
        }
    }

    /** Los drops vanilla (como el huevo) de los mobs de la granja se cancelan. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVanillaEgg(EntityDropItemEvent event) {
        if (tags.matchOf(event.getEntity()).isPresent()) {
            event.setCancelled(true);
        }
    }
}
