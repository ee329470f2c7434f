// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;
import standin.entity.Entities;
import standin.entity.StandInEntity;

/**
 * One flat world: bedrock at y -64, stone to 59, dirt 60-63, grass at 64, air above. Changed blocks are
 * kept in a map. Chunks near players, the spawn chunks (-2..2) and chunks with plug-in tickets stay
 * loaded; others unload 100 ticks after their last use, and their entities are invalid until the chunk
 * loads again (an EntitiesLoadEvent then fires on the next tick).
 */
public final class StandInWorld implements World {
    static final int VIEW = 10, SPAWN = 2, KEEP_TICKS = 100;

    private final StandInServer server;
    private final String name;
    private final Map<Long, StandInBlockData> blocks = new HashMap<>();
    private final Map<Long, List<List<Component>>> signs = new HashMap<>();
    private final Map<Integer, StandInEntity> entities = new LinkedHashMap<>();
    private final Map<Long, ChunkImpl> chunks = new HashMap<>();
    private final List<EntitiesLoadEvent> toAnnounce = new ArrayList<>();
    private final List<Runnable> pendingAsync = new ArrayList<>();
    private final Random random = new Random(20240601L);

    public StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        for (int x = -SPAWN; x <= SPAWN; x++) for (int z = -SPAWN; z <= SPAWN; z++) chunk(x, z).loaded = true;
    }

    public StandInServer server() { return server; }

    public Random random() { return random; }

    @Override
    public String getName() { return name; }

    /**
     * The spawn point is a fixed value here, while a Paper world stores its spawn and lets it be
     * changed.
     */
    @Override
    public Location getSpawnLocation() { return new Location(this, 0.5, 65, 0.5); }

    // ---- blocks

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    private static final StandInBlockData AIR = StandInBlockData.of(Material.AIR, Map.of()),
            GRASS = StandInBlockData.of(Material.GRASS_BLOCK, Map.of()), DIRT = StandInBlockData.of(Material.DIRT, Map.of()),
            STONE = StandInBlockData.of(Material.STONE, Map.of()), BEDROCK = StandInBlockData.of(Material.BEDROCK, Map.of());

    synchronized StandInBlockData dataAt(int x, int y, int z) {
        StandInBlockData d = blocks.get(key(x, y, z));
        if (d != null) return d;
        return y > 64 || y < -64 ? AIR : y == 64 ? GRASS : y >= 60 ? DIRT : y > -64 ? STONE : BEDROCK;
    }

    synchronized void setData(int x, int y, int z, StandInBlockData data) {
        long k = key(x, y, z);
        Material before = dataAt(x, y, z).getMaterial();
        blocks.put(k, data);
        if (!StandInBlock.isSign(data.getMaterial())) signs.remove(k);
        else if (before != data.getMaterial()) signs.put(k, emptySign());
    }

    private static List<List<Component>> emptySign() {
        List<List<Component>> sides = new ArrayList<>();
        for (int s = 0; s < 2; s++) sides.add(new ArrayList<>(List.of(Component.empty(), Component.empty(), Component.empty(), Component.empty())));
        return sides;
    }

    /** A copy of both sides' lines. */
    synchronized List<List<Component>> signLines(int x, int y, int z) {
        List<List<Component>> sides = signs.getOrDefault(key(x, y, z), emptySign());
        List<List<Component>> copy = new ArrayList<>();
        sides.forEach(l -> copy.add(new ArrayList<>(l)));
        return copy;
    }

    synchronized void setSignLines(int x, int y, int z, List<List<Component>> sides) {
        List<List<Component>> copy = new ArrayList<>();
        sides.forEach(l -> copy.add(new ArrayList<>(l)));
        List<List<Component>> before = signs.put(key(x, y, z), copy);
        String front = String.join(" | ", copy.get(0).stream().map(standin.Text::plain).toList());
        // Sign text is printed when the front changes, as a player nearby would see it.
        if (before == null || !front.equals(String.join(" | ", before.get(0).stream().map(standin.Text::plain).toList()))) {
            server.print("[sign] " + x + " " + y + " " + z + ": " + front);
        }
    }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    // ---- chunks

    private ChunkImpl chunk(int x, int z) {
        return chunks.computeIfAbsent((long) x << 32 | (z & 0xFFFFFFFFL), k -> new ChunkImpl(x, z));
    }

    /** Loads the chunk holding a block coordinate. */
    public ChunkImpl loadAt(Location l) { return load(l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    private ChunkImpl load(int x, int z) {
        ChunkImpl c = chunk(x, z);
        c.lastUsed = server.currentTick();
        // Loading queues only an EntitiesLoadEvent, and no ChunkLoadEvent is ever called, unlike
        // Paper.
        if (!c.loaded) {
            c.loaded = true;
            List<Entity> present = c.entities();
            if (!present.isEmpty()) toAnnounce.add(new EntitiesLoadEvent(c, present));
        }
        return c;
    }

    public boolean isLoaded(Location l) { return isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        ChunkImpl c = chunks.get((long) x << 32 | (z & 0xFFFFFFFFL));
        return c != null && c.loaded;
    }

    @Override
    public Chunk getChunkAt(int x, int z) { return load(x, z); }

    /** Completes on the next tick (at once when loaded already). */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        if (isChunkLoaded(x, z)) return CompletableFuture.completedFuture(chunk(x, z));
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        pendingAsync.add(() -> future.complete(load(x, z)));
        return future;
    }

    @Override
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) { return load(x, z).addPluginChunkTicket(plugin); }

    @Override
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) { return chunk(x, z).removePluginChunkTicket(plugin); }

    /** Drops every ticket of a disabled plug-in. */
    public void removeTickets(Plugin plugin) { chunks.values().forEach(c -> c.tickets.remove(plugin)); }

    /** After a restart only the spawn chunks are loaded, as on a fresh start. */
    public void unloadChunks() {
        for (ChunkImpl c : chunks.values()) c.loaded = Math.abs(c.x) <= SPAWN && Math.abs(c.z) <= SPAWN;
    }

    public final class ChunkImpl implements Chunk {
        final int x, z;
        final Set<Plugin> tickets = new HashSet<>();
        boolean loaded;
        long lastUsed;

        ChunkImpl(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() { return x; }

        @Override
        public int getZ() { return z; }

        @Override
        public World getWorld() { return StandInWorld.this; }

        @Override
        public boolean isLoaded() { return loaded; }

        @Override
        public boolean addPluginChunkTicket(Plugin plugin) {
            if (!plugin.isEnabled()) throw new IllegalStateException("plugin is not enabled");
            load(x, z);
            return tickets.add(plugin);
        }

        @Override
        public boolean removePluginChunkTicket(Plugin plugin) { return tickets.remove(plugin); }

        List<Entity> entities() {
            List<Entity> list = new ArrayList<>();
            for (StandInEntity e : entities.values()) {
                Location l = e.location();
                if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) list.add(e);
            }
            return list;
        }

        @Override
        public String toString() { return "Chunk{" + x + "," + z + (loaded ? ", loaded" : "") + ", tickets=" + tickets.size() + "}"; }
    }

    // ---- entities

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        Location at = location.clone();
        at.setWorld(this);
        loadAt(at);
        // No spawn event is called, so listeners cannot see or cancel the spawn as they can on
        // Paper.
        StandInEntity e = Entities.create(clazz, this, at);
        entities.put(e.getEntityId(), e);
        return clazz.cast(e);
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        Item drop = spawn(location, Item.class);
        drop.setItemStack(item);
        return drop;
    }

    public void addPlayer(StandInEntity player) {
        loadAt(player.location());
        entities.put(player.getEntityId(), player);
    }

    public void forget(StandInEntity e) { entities.remove(e.getEntityId()); }

    /** A loaded, not removed entity by id, or null. */
    public StandInEntity entity(int id) {
        StandInEntity e = entities.get(id);
        return e != null && e.isValid() ? e : null;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>();
        for (StandInEntity e : entities.values()) if (e.isValid()) list.add(e);
        return list;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Entity e : getEntities()) if (e instanceof Player p) list.add(p);
        return list;
    }

    /**
     * All arguments are ignored and nothing is sent, while Paper sends the particles to players in
     * range.
     */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra) {
        // Seen by nobody on the console.
    }

    /** One tick: async chunk loads, load events, chunks kept around players, unloading, entity ticks. */
    public void tick(long tick) {
        List<Runnable> loads = new ArrayList<>(pendingAsync);
        pendingAsync.clear();
        loads.forEach(Runnable::run);
        for (Player p : getPlayers()) {
            Location l = p.getLocation();
            for (int x = -VIEW; x <= VIEW; x++) for (int z = -VIEW; z <= VIEW; z++) load((l.getBlockX() >> 4) + x, (l.getBlockZ() >> 4) + z);
        }
        List<EntitiesLoadEvent> announce = new ArrayList<>(toAnnounce);
        toAnnounce.clear();
        for (EntitiesLoadEvent event : announce) {
            event.getEntities().removeIf(e -> !e.isValid());
            if (!event.getEntities().isEmpty()) server.getPluginManager().callEvent(event);
        }
        if (tick % 20 == 0) {
            for (ChunkImpl c : chunks.values()) {
                boolean spawn = Math.abs(c.x) <= SPAWN && Math.abs(c.z) <= SPAWN;
                // Unloading only clears the flag, while Paper would call ChunkUnloadEvent and
                // EntitiesUnloadEvent here, and neither event fires in this stub.
                if (c.loaded && !spawn && c.tickets.isEmpty() && tick - c.lastUsed > KEEP_TICKS) c.loaded = false;
            }
        }
        for (StandInEntity e : new ArrayList<>(entities.values())) if (e.isValid()) e.tick(tick);
    }
}
