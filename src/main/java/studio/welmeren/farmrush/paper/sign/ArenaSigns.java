/*
 * Keeps a registry that ties sign block positions to an arena and an action, saves it to a YAML
 * file, and repaints each sign from its arena's live status. Sign text is checked with parse or
 * hasTag, a recognised sign is added with register, and unregister or refresh remove it again.
 * Every change to the map is followed by save, which rewrites the whole file. The file is read
 * only once, in the constructor, so after that the in-memory map is authoritative. refresh walks
 * every entry, builds lines with render and hands them to write, which touches the block only when
 * something differs.
 */
package studio.welmeren.farmrush.paper.sign;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.file.YamlConfiguration;

import studio.welmeren.farmrush.core.match.MatchState;
import studio.welmeren.farmrush.paper.match.MatchManager;
import studio.welmeren.farmrush.paper.presentation.Messages;

/**
 * Carteles de unión/espectado a una arena. Un cartel se identifica con
 * `[farmrush]` o `[fr]` en la primera línea; la segunda es el nombre de la
 * arena y la tercera (opcional) marca el cartel como de espectado.
 *
 * Las posiciones se guardan en signs.yml y cada cartel se repinta con el estado
 * de su arena leído de {@link MatchManager#statusOf}.
 */
public final class ArenaSigns {

    /** Qué hace el cartel al pulsarlo: unirse como competidor o entrar a mirar. */
    public enum Kind { JOIN, SPECTATE }

    /**
     * Stored value for a registered sign, written to signs.yml together with its Spot as the last
     * two fields of each entry.
     */
    public record Entry(String arena, Kind kind) {}

    /** Resultado de interpretar las líneas de un cartel: la arena y el tipo indicados. */
    public record Parsed(String arena, Kind kind) {}

    /** Posición de bloque de un cartel. */
    record Spot(String world, int x, int y, int z) {

        /**
         * Truncates to block coordinates and dereferences the world, so at and unregister check
         * getWorld for null before calling it.
         */
        static Spot of(Location location) {
            return new Spot(location.getWorld().getName(), location.getBlockX(),
                    location.getBlockY(), location.getBlockZ());
        }
    }

    /** Interpreta las líneas de un cartel; vacío si la primera no lleva la etiqueta. */
    public static Optional<Parsed> parse(String line1, String line2, String line3) {
        // The tag is compared after strip and lowercase, so " [FR] " matches; a null first line
        // gives an empty result.
        if (line1 == null || !TAGS.contains(line1.strip().toLowerCase(Locale.ROOT))) return Optional.empty();
        // A missing second line yields an empty arena name, not an empty Optional, so any tagged
        // sign parses; names are lowercased, e.g. "Granja" becomes "granja".
        String arena = line2 == null ? "" : line2.strip().toLowerCase(Locale.ROOT);
        // Anything on line three that is not in SPECTATE_WORDS, including null or blank, means
        // JOIN.
        Kind kind = line3 != null && SPECTATE_WORDS.contains(line3.strip().toLowerCase(Locale.ROOT))
                ? Kind.SPECTATE : Kind.JOIN;
        return Optional.of(new Parsed(arena, kind));
    }

    /** Verdadero cuando la primera línea marca el cartel como uno de farmrush. */
    public static boolean hasTag(String line1) {
        return line1 != null && TAGS.contains(line1.strip().toLowerCase(Locale.ROOT));
    }

    /** Texto plano de la línea, para inspeccionar líneas leídas de un BlockState. */
    public static String plain(Component line) {
        // The plain serializer drops styling, so comparisons built on it look only at text; null
        // maps to "".
        return line == null ? "" : PlainTextComponentSerializer.plainText().serialize(line);
    }

    /**
     * Kept lowercase because every input is lowercased before the lookup.
     */
    private static final List<String> TAGS = List.of("[farmrush]", "[fr]");
    private static final List<String> SPECTATE_WORDS =
            List.of("spectate", "espectar", "watch", "ver");

    private final Server server;
    private final MatchManager matches;
    private final File file;
    private final Logger logger;
    /**
     * Insertion order is kept, so save writes and refresh visits signs in registration order; Spot
     * keys compare by world name and coordinates.
     */
    private final Map<Spot, Entry> signs = new LinkedHashMap<>();

    public ArenaSigns(Server server, MatchManager matches, File file, Logger logger) {
        this.server = Objects.requireNonNull(server, "server");
        this.matches = Objects.requireNonNull(matches, "matches");
        this.file = Objects.requireNonNull(file, "file");
        this.logger = Objects.requireNonNull(logger, "logger");
        // Runs after every field is assigned, because load needs file and logger.
        load();
    }

    /** Las líneas que muestra el cartel según el estado actual de su arena. */
    public List<Component> render(Entry entry) {
        Optional<MatchManager.ArenaStatus> status = matches.statusOf(entry.arena());
        List<Component> lines = new ArrayList<>(4);
        lines.add(Messages.text("sign.header"));
        lines.add(Messages.text("sign.arena", "arena", entry.arena()));
        // Unknown arena: header, arena name, a missing notice and a blank fourth line so write
        // clears old text.
        if (status.isEmpty()) {
            lines.add(Messages.text("sign.missing"));
            lines.add(Component.empty());
            return lines;
        }
        MatchManager.ArenaStatus s = status.get();
        // The key is built from the enum name, e.g. "sign.state.RUNNING", so each MatchState value
        // needs a matching message.
        Component state = Messages.text("sign.state." + s.state().name());
        if (entry.kind() == Kind.SPECTATE) {
            // Spectate signs show the spectator count only while the match is STARTING or RUNNING;
            // in any other state they show the state text.
            boolean live = s.state() == MatchState.STARTING || s.state() == MatchState.RUNNING;
            lines.add(Messages.text("sign.spectate"));
            lines.add(live ? Messages.text("sign.watching", "count", s.spectators()) : state);
        } else {
            lines.add(state);
            lines.add(Messages.text("sign.players", "count", s.players(), "max", s.maxPlayers()));
        }
        return lines;
    }

    /** El cartel registrado en esta posición, si lo hay. */
    public Optional<Entry> at(Location location) {
        // A location without a world returns empty instead of reaching Spot.of.
        return location.getWorld() == null ? Optional.empty()
                : Optional.ofNullable(signs.get(Spot.of(location)));
    }

    public int size() {
        return signs.size();
    }

    /** Registra el cartel y guarda signs.yml. */
    public void register(Location location, Entry entry) {
        // Registering at an occupied Spot replaces the earlier entry; each call rewrites the whole
        // file.
        signs.put(Spot.of(location), entry);
        save();
    }

    /** Retira el cartel registrado en esta posición; false si no había ninguno. */
    public boolean unregister(Location location) {
        // When the world is null the map is not touched and the result is false, so nothing is
        // saved.
        boolean removed = location.getWorld() != null && signs.remove(Spot.of(location)) != null;
        if (removed) save();
        return removed;
    }

    /** Repinta cada cartel registrado cuyo chunk esté cargado; los que ya no son
     *  un cartel se retiran del registro. */
    public void refresh() {
        boolean dropped = false;
        Iterator<Map.Entry<Spot, Entry>> it = signs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Spot, Entry> next = it.next();
            Spot spot = next.getKey();
            World world = server.getWorld(spot.world());
            // Chunk coordinates come from an arithmetic shift by 4, e.g. x = -17 gives chunk -2.
            // Signs in unloaded chunks or missing worlds are skipped, not dropped.
            if (world == null || !world.isChunkLoaded(spot.x() >> 4, spot.z() >> 4)) continue;
            Block block = world.getBlockAt(spot.x(), spot.y(), spot.z());
            if (block.getState() instanceof Sign sign) {
                write(sign, render(next.getValue()));
            } else {
                // Removing through the iterator is what allows deletion while iterating over the
                // map.
                it.remove(); // ya no hay cartel ahí
                dropped = true;
            }
        }
        // Saved once after the loop, and only when at least one entry was dropped.
        if (dropped) save();
    }

    /** Escribe las cuatro líneas de la cara frontal y actualiza el bloque solo si
     *  alguna ha cambiado en texto o color. */
    public static void write(Sign sign, List<Component> lines) {
        SignSide side = sign.getSide(Side.FRONT);
        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            // A shorter list is padded with empty lines so leftover text is cleared; lines beyond
            // the fourth are ignored.
            Component wanted = i < lines.size() ? lines.get(i) : Component.empty();
            // Only plain text and the top-level colour are compared, so other style changes alone
            // do not trigger a rewrite.
            if (!plain(side.line(i)).equals(plain(wanted)) || !Objects.equals(
                    side.line(i).color(), wanted.color())) {
                side.line(i, wanted);
                changed = true;
            }
        }
        // One block update per sign, and none when nothing changed; the flags ask for no forced
        // update and no physics.
        if (changed) sign.update(false, false);
    }

    private void load() {
        // Without a file the registry starts empty; the file first appears on the next save.
        if (!file.isFile()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String raw : yaml.getStringList("signs")) {
            // Each entry has the form world;x;y;z;arena;KIND, the same order save produces.
            String[] parts = raw.split(";");
            try {
                // A wrong field count is thrown as IllegalArgumentException so it shares the catch
                // with NumberFormatException and Kind.valueOf failures; the bad line is logged and
                // the rest still load.
                if (parts.length != 6) throw new IllegalArgumentException("campos");
                signs.put(
                        new Spot(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                                Integer.parseInt(parts[3])),
                        new Entry(parts[4], Kind.valueOf(parts[5])));
            } catch (IllegalArgumentException malformed) {
                logger.warning("signs.yml: se ignora la entrada \u00ab" + raw + "\u00bb");
            }
        }
    }

    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        List<String> lines = new ArrayList<>();
        signs.forEach((spot, entry) -> lines.add(String.join(";",
                spot.world(), Integer.toString(spot.x()), Integer.toString(spot.y()),
                Integer.toString(spot.z()), entry.arena(), entry.kind().name())));
        yaml.set("signs", lines);
        try {
            // A write failure is only logged; the map keeps the change, so the file lags until a
            // later save succeeds.
            yaml.save(file);
        } catch (IOException e) {
            logger.log(Level.WARNING, "No se pudo escribir signs.yml", e);
        }
    }
}
