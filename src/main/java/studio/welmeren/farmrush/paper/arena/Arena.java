/*
 * Wraps one arena's settings together with its World. It turns configured points into Locations,
 * tests whether a location lies inside the arena box, and holds or releases the chunks under that
 * box. holdChunks and releaseChunks share the held flag and a generation counter, so a late async
 * chunk load gets a ticket only while the hold that requested it is still current.
 */
package studio.welmeren.farmrush.paper.arena;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

import studio.welmeren.farmrush.core.match.MatchMode;
import studio.welmeren.farmrush.core.settings.ArenaSettings;
import studio.welmeren.farmrush.core.settings.Box;
import studio.welmeren.farmrush.core.settings.Point;

/**
 * Runtime de una arena configurada.
 *
 * <p>Traduce la configuración agnóstica ({@link ArenaSettings}) a ubicaciones y
 * gestiona la retención de los chunks que cubre.
 */
public final class Arena {

    /** Activa los tickets de chunk; sin ellos solo se cargan los chunks. */
    static boolean chunkTickets = true;

    private final ArenaSettings settings;
    private final World world;
    // La carga asíncrona puede responder después de soltar la retención: la
    // generación descarta las peticiones de retenciones anteriores.
    private boolean held;
    /**
     * Bumped on every hold. A pending load from an earlier hold sees a different number and adds
     * no ticket, even after a newer hold has set held back to true.
     */
    private long holdGeneration;

    public Arena(ArenaSettings settings, World world) {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.world = Objects.requireNonNull(world, "world");
    }

    public String id() {
        return settings.id();
    }

    public ArenaSettings settings() {
        return settings;
    }

    public World world() {
        return world;
    }

    public int plots() {
        return settings.plots();
    }

    public MatchMode mode() {
        return settings.mode();
    }

    public boolean supports(MatchMode requested) {
        return settings.supports(requested);
    }

    /** Spawn completo del puesto, con orientación. */
    public Location plotSpawn(int index) {
        return location(settings.plot(index).spawn());
    }

    /** Resuelve un punto configurado a una posición en este mundo. */
    public Location location(Point point) {
        return new Location(world, point.x(), point.y(), point.z(), point.yaw(), point.pitch());
    }

    /** ¿Está la ubicación dentro de la caja de la arena en este mundo? */
    public boolean contains(Location location) {
        // Only the world and x, y, z are taken from the location; orientation is passed as zero
        // when building the Point for the box test.
        return location.getWorld() != null
                && location.getWorld().equals(world)
                && settings.bounds().contains(new Point(location.getX(), location.getY(), location.getZ(), 0.0F, 0.0F));
    }

    /**
     * Mantiene cargados los chunks que cubre la caja con tickets del plugin. Los
     * chunks aún no cargados se cargan de forma asíncrona y reciben el ticket al
     * llegar, si la retención sigue vigente.
     */
    public void holdChunks(Plugin plugin) {
        held = true;
        long generation = ++holdGeneration;
        if (!chunkTickets) {
            // Without tickets the chunks are only loaded synchronously, so releaseChunks then has
            // nothing to remove.
            forEachChunk(world::getChunkAt);
            return;
        }
        forEachChunk((x, z) -> {
            if (world.isChunkLoaded(x, z)) {
                world.addPluginChunkTicket(x, z, plugin);
            } else {
                world.getChunkAtAsync(x, z).thenAccept(chunk -> {
                    if (held && holdGeneration == generation) {
                        chunk.addPluginChunkTicket(plugin);
                    }
                });
            }
        });
    }

    /** Suelta la retención de los chunks cargados. Idempotente. */
    public void releaseChunks(Plugin plugin) {
        held = false;
        if (chunkTickets) {
            forEachChunk((x, z) -> {
                // Only loaded chunks can carry a ticket. Chunks still loading get none, because
                // held is already false when their load completes.
                if (world.isChunkLoaded(x, z)) {
                    world.removePluginChunkTicket(x, z, plugin);
                }
            });
        }
    }

    @FunctionalInterface
    private interface ChunkAction {
        void apply(int x, int z);
    }

    private void forEachChunk(ChunkAction action) {
        Box b = settings.bounds();
        // Shifting a block coordinate right by 4 gives its 16-block chunk index, rounding toward
        // negative infinity, so a box from x = -1 to x = 31 covers chunks -1, 0 and 1.
        for (int cx = b.minX() >> 4; cx <= b.maxX() >> 4; cx++) {
            for (int cz = b.minZ() >> 4; cz <= b.maxZ() >> 4; cz++) {
                action.apply(cx, cz);
            }
        }
    }
}
