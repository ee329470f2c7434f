/*
 * Keeps players inside the rules of a running match. Players in a match and spectators may only
 * run whitelisted commands, compared by root label without the slash or a "plugin:" prefix; the
 * plugin's own command passes under any of its names once one of them is listed. Players in a
 * match also use no block except openable scenery, and cannot drop, swap or move the goods that
 * the backpack view mirrors into their inventory. Entity clicks and attacks are left to
 * FarmInteractionListener, and clicks inside a Menu to MenuListener.
 */
package studio.welmeren.farmrush.paper.guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;

import studio.welmeren.farmrush.paper.match.MatchManager;
import studio.welmeren.farmrush.paper.presentation.Menu;
import studio.welmeren.farmrush.paper.presentation.Messages;

/**
 * Protección durante la partida: lista blanca de comandos, decorado sin usar y el inventario de
 * la partida intocable.
 */
public final class MatchGuard implements Listener {

    /** El comando del plugin, tal como lo declara plugin.yml. */
    private static final String OWN_COMMAND = "farmrush";

    private final MatchManager matches;
    /** Raíces permitidas, en minúsculas y sin barra; la recarga la sustituye en el main thread. */
    private List<String> allowedCommands;

    public MatchGuard(MatchManager matches, List<String> allowedCommands) {
        this.matches = Objects.requireNonNull(matches, "matches");
        setAllowedCommands(allowedCommands);
    }

    public void setAllowedCommands(List<String> allowedCommands) {
        this.allowedCommands = allowedCommands.stream().map(MatchGuard::root).toList();
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!matches.isPlaying(player) && !matches.isSpectating(player)) {
            return;
        }
        String label = root(event.getMessage());
        if (!allowed(label)) {
            event.setCancelled(true);
            player.sendMessage(Messages.chat("guard.command-blocked", "command", label));
        }
    }

    private boolean allowed(String label) {
        if (allowedCommands.contains(label)) {
            return true;
        }
        // The plugin's own command counts under its name and every plugin.yml alias, so a list
        // naming "farm" also lets "/farmrush leave" through.
        PluginCommand own = Bukkit.getPluginCommand(OWN_COMMAND);
        if (own == null) {
            return false;
        }
        List<String> names = new ArrayList<>(own.getAliases());
        names.add(own.getName());
        names.replaceAll(name -> name.toLowerCase(Locale.ROOT));
        return names.contains(label) && names.stream().anyMatch(allowedCommands::contains);
    }

    /** Raíz de un comando: {@code "/FarmRush:Farm leave"} da {@code "farm"}. */
    private static String root(String command) {
        String label = command.strip();
        if (label.startsWith("/")) {
            label = label.substring(1);
        }
        int space = label.indexOf(' ');
        if (space >= 0) {
            label = label.substring(0, space);
        }
        return label.substring(label.indexOf(':') + 1).toLowerCase(Locale.ROOT);
    }

    /** En partida no se usa ningún bloque salvo el decorado que se abre (puertas de Nexo). */
    @EventHandler(priority = EventPriority.LOW)
    public void onUse(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block != null && matches.isPlaying(event.getPlayer()) && !matches.isOpenableScenery(block)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (matches.isPlaying(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        if (matches.isPlaying(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (guardsGoods(event.getWhoClicked(), event.getInventory())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (guardsGoods(event.getWhoClicked(), event.getInventory())) {
            event.setCancelled(true);
        }
    }

    /**
     * A Menu on top is MenuListener's. A match player opens no container (block use is denied),
     * so any other view shows their own inventory, which mirrors the match's goods.
     */
    private boolean guardsGoods(HumanEntity who, Inventory top) {
        return who instanceof Player player && matches.isPlaying(player) && !(top.getHolder() instanceof Menu);
    }
}
