// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

import standin.StandInDataContainer;
import standin.Text;
import standin.world.StandInWorld;

/** Common state of every entity: id, position, name, tags and flags. */
public abstract class StandInEntity implements Entity {
    protected final StandInWorld world;
    private final int id;
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private Component customName;
    private boolean nameVisible, persistent = true, gravity = true, invulnerable, silent;
    protected boolean removed;
    private Vector velocity = new Vector();
    private final StandInDataContainer pdc = new StandInDataContainer();

    protected StandInEntity(StandInWorld world, Location at, EntityType type, UUID uuid) {
        this.world = world;
        this.id = world.server().nextEntityId();
        this.uuid = uuid;
        this.type = type;
        this.location = at.clone();
        this.location.setWorld(world);
    }

    /** The live position (no copy). */
    public Location location() { return location; }

    /** Called each tick while valid. */
    public void tick(long tick) {
    }

    /** What the console's entity list shows after the type. */
    public String describe() { return customName == null ? "" : "\"" + Text.plain(customName) + "\""; }

    @Override
    public int getEntityId() { return id; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public EntityType getType() { return type; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public StandInWorld getWorld() { return world; }

    @Override
    public Server getServer() { return world.server(); }

    @Override
    public boolean teleport(Location to) {
        if (removed) return false;
        Location l = to.clone();
        if (l.getWorld() == null) l.setWorld(world);
        // A location in another world throws here, while Bukkit's teleport can move an entity into
        // a different loaded world.
        if (l.getWorld() != world) throw new IllegalArgumentException("The stand-in has a single world");
        location = l;
        world.loadAt(l);
        return true;
    }

    @Override
    public void remove() {
        removed = true;
        world.forget(this);
    }

    @Override
    public boolean isValid() { return !removed && world.isLoaded(location); }

    @Override
    public boolean isDead() { return removed; }

    @Override
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    @Override
    public boolean isPersistent() { return persistent; }

    @Override
    public void setGravity(boolean gravity) { this.gravity = gravity; }

    @Override
    public boolean hasGravity() { return gravity; }

    @Override
    public void setInvulnerable(boolean flag) { this.invulnerable = flag; }

    @Override
    public boolean isInvulnerable() { return invulnerable; }

    @Override
    public void setSilent(boolean flag) { this.silent = flag; }

    @Override
    public boolean isSilent() { return silent; }

    @Override
    public Component customName() { return customName; }

    @Override
    public void customName(Component customName) { this.customName = customName; }

    @Override
    public void setCustomNameVisible(boolean flag) { this.nameVisible = flag; }

    @Override
    public boolean isCustomNameVisible() { return nameVisible; }

    @Override
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }

    @Override
    public Vector getVelocity() { return velocity.clone(); }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{id=" + id + ", " + type + "}"; }
}
