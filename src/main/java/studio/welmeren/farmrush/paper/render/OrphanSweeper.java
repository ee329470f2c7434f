/*
 * Removes entities that carry a match tag whose id the supplied predicate no longer reports as
 * active. It runs over whole worlds on request and over each batch of entities Bukkit loads.
 * removeMatch() clears one match whether or not it is active. Entities without a match tag are
 * never removed.
 */
package studio.welmeren.farmrush.paper.render;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;

public final class OrphanSweeper implements Listener {
    private final EntityTags tags;
    private final Predicate<String> activeMatch;
    private final Logger logger;

    public OrphanSweeper(EntityTags tags, Predicate<String> activeMatch, Logger logger) {
        this.tags = Objects.requireNonNull(tags, "tags");
        this.activeMatch = Objects.requireNonNull(activeMatch, "activeMatch");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Logs only when something was removed, and returns the total across all worlds.
     */
    public int sweep(Collection<World> worlds) {
        int removed = 0;
        for (World world : worlds) {
            removed += sweepEntities(world.getEntities());
        }
        if (removed > 0) {
            logger.info("Eliminadas " + removed + " entidades huérfanas de FarmRush");
        }
        return removed;
    }

    /**
     * Compares ids as exact strings and does not consult activeMatch, so it also removes entities
     * of a running match.
     */
    public int removeMatch(World world, String matchId) {
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (tags.matchOf(entity).filter(matchId::equals).isPresent()) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        sweepEntities(event.getEntities());
    }

    // Removes tagged entities whose match is no longer active.
    private int sweepEntities(Collection<? extends Entity> entities) {
        int removed = 0;
        for (Entity entity : entities) {
            if (tags.matchOf(entity).filter(id -> !activeMatch.test(id)).isPresent()) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }
}
