// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends PersistentDataHolder {
    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    Server getServer();

    boolean teleport(Location location);

    void remove();

    /** False once removed or while its chunk is unloaded. */
    boolean isValid();

    boolean isDead();

    void setPersistent(boolean persistent);

    boolean isPersistent();

    void setGravity(boolean gravity);

    boolean hasGravity();

    void setInvulnerable(boolean flag);

    boolean isInvulnerable();

    void setSilent(boolean flag);

    boolean isSilent();

    Component customName();

    void customName(Component customName);

    void setCustomNameVisible(boolean flag);

    boolean isCustomNameVisible();

    double getHeight();

    void setVelocity(Vector velocity);

    Vector getVelocity();
}
