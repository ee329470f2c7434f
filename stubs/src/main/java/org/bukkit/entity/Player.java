// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    /** Null until the client answered a resource pack request. */
    PlayerResourcePackStatusEvent.Status getResourcePackStatus();
}
