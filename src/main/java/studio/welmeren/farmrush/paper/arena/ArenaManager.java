/*
 * Builds the server's arena registry from settings at construction. Only enabled arenas whose
 * world is loaded are kept, and the rest are recorded with a reason. Lookups go through an
 * insertion-ordered map, which register and unregister change at runtime.
 */
package studio.welmeren.farmrush.paper.arena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;

import studio.welmeren.farmrush.core.settings.ArenaSettings;

/**
 * Arenas del servidor, resueltas contra sus mundos al arrancar.
 *
 * <p>Las arenas desactivadas o cuyo mundo no está cargado quedan anotadas como
 * no disponibles; se avisa una vez al construir. {@link #register(Arena)} y
 * {@link #unregister(String)} permiten cambios en caliente.
 */
public final class ArenaManager {

    private final Map<String, Arena> arenas = new LinkedHashMap<>();
    private final List<String> unavailable = new ArrayList<>();

    public ArenaManager(Server server, List<ArenaSettings> settings, Logger logger) {
        for (ArenaSettings arena : settings) {
            // Disabled arenas are skipped before the world lookup, so they never produce the
            // missing-world warning.
            if (!arena.enabled()) {
                unavailable.add(arena.id() + " (desactivada)");
                continue;
            }
            World world = server.getWorld(arena.world());
            if (world == null) {
                logger.warning("Arena «" + arena.id() + "»: el mundo «" + arena.world()
                        + "» no está cargado; la arena queda fuera de servicio");
                unavailable.add(arena.id() + " (sin mundo)");
                continue;
            }
            // A repeated id replaces the earlier arena but keeps that arena's first position in
            // iteration order.
            arenas.put(arena.id(), new Arena(arena, world));
        }
        logger.info("Arenas disponibles: " + arenas.size()
                + (unavailable.isEmpty() ? "" : " · fuera de servicio: " + unavailable));
    }

    public Optional<Arena> arena(String id) {
        return Optional.ofNullable(arenas.get(id));
    }

    public List<Arena> arenas() {
        // Returns a snapshot copy, unlike unavailable(), which is a read-only view of the live
        // list.
        return Collections.unmodifiableList(new ArrayList<>(arenas.values()));
    }

    public List<String> unavailable() {
        return Collections.unmodifiableList(unavailable);
    }

    /** Registra una arena creada en caliente y la quita de las no disponibles. */
    public void register(Arena arena) {
        arenas.put(arena.id(), arena);
        // Entries have the form "id (reason)", so matching on "id " removes this arena's note
        // without touching ids that only share a prefix: "farm" does not remove "farm2 (sin
        // mundo)".
        unavailable.removeIf(line -> line.startsWith(arena.id() + " "));
    }

    /** Retira una arena del registro. Devuelve si existía. */
    public boolean unregister(String id) {
        return arenas.remove(id) != null;
    }
}
