/*
 * Links world signs to arenas through ArenaSigns, a registry keyed by block location. Writing a
 * sign parses its first three lines; valid text for a known arena registers the sign and rewrites
 * all four lines. Breaking a registered sign unregisters it, a right click joins or spectates, and
 * explosions skip registered signs. Creating, altering and breaking require PERM_CREATE. All
 * handlers run at HIGH priority and ignore events that are already cancelled.
 */
package studio.welmeren.farmrush.paper.listener;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

import studio.welmeren.farmrush.paper.match.MatchManager;
import studio.welmeren.farmrush.paper.presentation.Messages;
import studio.welmeren.farmrush.paper.sign.ArenaSigns;

/**
 * Letreros de arena: creación, retirada, uso con clic derecho y protección frente a explosiones.
 */
public final class SignListener implements Listener {

    /** Usar los letreros para unirse a una arena. */
    public static final String PERM_USE = "farmrush.sign.use";
    /** Crear, modificar y romper letreros de arena. */
    public static final String PERM_CREATE = "farmrush.sign.create";
    /** Usar los letreros para espectar. */
    public static final String PERM_SPECTATE = "farmrush.spectate";

    private final ArenaSigns signs;
    private final MatchManager matches;

    public SignListener(ArenaSigns signs, MatchManager matches) {
        this.signs = Objects.requireNonNull(signs, "signs");
        this.matches = Objects.requireNonNull(matches, "matches");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        List<Component> lines = event.lines();
        // plain fills absent lines with an empty string, so parse always receives three strings.
        Optional<ArenaSigns.Parsed> parsed = ArenaSigns.parse(plain(lines, 0), plain(lines, 1), plain(lines, 2));
        if (parsed.isEmpty()) {
            // Un cartel de FarmRush alterado deja de serlo.
            if (signs.at(event.getBlock().getLocation()).isPresent()) {
                if (!player.hasPermission(PERM_CREATE)) {
                    event.setCancelled(true);
                    player.sendMessage(Messages.chat("sign.no-permission"));
                    return;
                }
                signs.unregister(event.getBlock().getLocation());
            }
            return;
        }
        // The permission is checked only after parsing succeeds, so ordinary signs can be written
        // by anyone.
        if (!player.hasPermission(PERM_CREATE)) {
            event.setCancelled(true);
            player.sendMessage(Messages.chat("sign.no-permission"));
            return;
        }
        ArenaSigns.Parsed sign = parsed.get();
        // An empty status means the arena is unknown, so the edit is cancelled and nothing is
        // registered.
        if (matches.statusOf(sign.arena()).isEmpty()) {
            event.setCancelled(true);
            player.sendMessage(Messages.chat("join.unknown-arena", "arena", sign.arena()));
            return;
        }
        ArenaSigns.Entry entry = new ArenaSigns.Entry(sign.arena(), sign.kind());
        signs.register(event.getBlock().getLocation(), entry);
        List<Component> rendered = signs.render(entry);
        // render must return at least four components, because all four sign lines are
        // overwritten.
        for (int i = 0; i < 4; i++) {
            event.line(i, rendered.get(i));
        }
        player.sendMessage(Messages.chat("sign.created", "arena", sign.arena()));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Blocks that aren't registered signs break normally.
        if (signs.at(event.getBlock().getLocation()).isEmpty()) {
            return;
        }
        if (!event.getPlayer().hasPermission(PERM_CREATE)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Messages.chat("sign.no-break"));
            return;
        }
        signs.unregister(event.getBlock().getLocation());
        event.getPlayer().sendMessage(Messages.chat("sign.removed"));
    }

    /** Clic derecho en un letrero: espectar o unirse a su arena, según el tipo de letrero. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Left clicks and clicks in the air are ignored; the clicked block is null for air.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null) {
            return;
        }
        Optional<ArenaSigns.Entry> entry = signs.at(block.getLocation());
        if (entry.isEmpty()) {
            return;
        }
        // Se deniega el uso del bloque y del objeto con cualquier mano.
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        // Only the main-hand event acts, so a single click joins or spectates once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        // Spectate signs need PERM_SPECTATE; every other kind needs PERM_USE.
        if (entry.get().kind() == ArenaSigns.Kind.SPECTATE) {
            if (!player.hasPermission(PERM_SPECTATE)) {
                player.sendMessage(Messages.chat("command.no-permission"));
            } else {
                matches.spectate(player, entry.get().arena());
            }
        } else if (!player.hasPermission(PERM_USE)) {
            player.sendMessage(Messages.chat("command.no-permission"));
        } else {
            matches.join(player, entry.get().arena());
        }
        // Actualiza el contenido de los letreros.
        signs.refresh();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Registered signs are dropped from the blast list, so they survive while the other blocks
        // are destroyed.
        event.blockList().removeIf(block -> signs.at(block.getLocation()).isPresent());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(block -> signs.at(block.getLocation()).isPresent());
    }

    /**
     * An index past the end of the list yields an empty string.
     */
    private static String plain(List<Component> lines, int index) {
        return index < lines.size() ? ArenaSigns.plain(lines.get(index)) : "";
    }
}
