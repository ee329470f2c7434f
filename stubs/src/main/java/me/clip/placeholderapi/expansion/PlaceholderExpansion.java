// Stand-in for PlaceholderAPI, written for this project.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import me.clip.placeholderapi.PlaceholderAPI;

/** Fills %identifier_params% placeholders once registered. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Kept across PlaceholderAPI reloads. */
    public boolean persist() { return false; }

    public boolean canRegister() { return true; }

    /** Null means: leave the placeholder as it is. */
    public String onRequest(OfflinePlayer player, String params) {
        return player != null && player.isOnline() ? onPlaceholderRequest(player.getPlayer(), params) : onPlaceholderRequest(null, params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    /** False when PlaceholderAPI is not enabled, canRegister() is false or the identifier is taken. */
    public boolean register() { return canRegister() && PlaceholderAPI.registerExpansion(this); }

    public boolean unregister() { return PlaceholderAPI.unregisterExpansion(this); }

    public boolean isRegistered() { return PlaceholderAPI.isRegistered(getIdentifier()); }
}
