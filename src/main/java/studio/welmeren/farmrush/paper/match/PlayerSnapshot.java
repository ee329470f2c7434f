/*
 * Holds what a player had before a match or spectating took them over: position, game mode, every
 * inventory slot (armour and offhand included, empty slots as null), food, saturation, level and
 * experience progress. capture clones the items, so later changes to the live inventory never
 * reach the snapshot. restore puts all of it back and teleports the player to where they were.
 */
package studio.welmeren.farmrush.paper.match;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Estado propio del jugador antes de entrar en una partida o de ponerse a mirar. */
record PlayerSnapshot(Location location, GameMode gameMode, ItemStack[] contents,
                      int food, float saturation, int level, float exp) {

    /** Copia el estado actual; se llama antes de vaciar el inventario y cambiar el modo. */
    static PlayerSnapshot capture(Player player) {
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                contents[i] = contents[i].clone();
            }
        }
        return new PlayerSnapshot(player.getLocation(), player.getGameMode(), contents,
                player.getFoodLevel(), player.getSaturation(), player.getLevel(), player.getExp());
    }

    /** Devuelve al jugador su inventario, modo, hambre y experiencia, y lo lleva a donde estaba. */
    void restore(Player player) {
        player.getInventory().setContents(contents);
        // The mode goes back before the teleport, so a spectator leaves SPECTATOR first.
        player.setGameMode(gameMode);
        player.setFoodLevel(food);
        player.setSaturation(saturation);
        player.setLevel(level);
        player.setExp(exp);
        player.teleport(location);
    }
}
