/*
 * Loads music.yml into a YamlConfiguration and answers every question (enabled, volume, category,
 * phases) by reading that configuration afresh on each call. Because of that, edits made through
 * the setters take effect on the next tick without a reload. reload parses into a new object and
 * swaps it in only when parsing is complete. On a parse failure it marks the store broken, which
 * serves an empty configuration and makes save refuse to write. Track lengths come from the file,
 * then from built-in tables of known sounds, then from a 60-second default.
 */
package studio.welmeren.farmrush.paper.music;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * La música del plugin, en {@code music.yml}.
 *
 * <p>Las fases no son canciones sino «le quedan N segundos y suena esto».
 *
 * <pre>{@code
 * enabled: false
 * volume: 0.6
 * category: record
 * phases:
 *   calm:
 *     from: 0                       # se oye en cualquier momento que no toque otra
 *     sound: farmrush:music.calm
 *     length: 32                    # segundos que dura antes de volver a empezar
 *   tense:
 *     from: 60                      # suena cuando quedan 60 segundos o menos
 *     sound: farmrush:music.tense
 *     length: 20
 * }</pre>
 *
 * <p>{@code enabled} enciende o apaga toda la música.
 */
public final class MusicStore {

    /** Nombre del archivo. */
    public static final String FILE = "music.yml";

    /**
     * Un sonido y los segundos que dura sonando antes de volver a empezar.
     */
    public record Track(String sound, int length) {}

    /**
     * Suena cuando quedan {@code from} segundos o menos; entre varias manda la de menor
     * {@code from}. La de {@code from} 0 suena cuando no toca ninguna otra.
     */
    public record Phase(String id, int from, Track track, Track fallback) {}

    /**
     * Duración en segundos de los discos de música, por su nombre tras
     * {@code minecraft:music_disc.}.
     */
    private static final Map<String, Integer> DISCS = Map.ofEntries(
            Map.entry("13", 178),
            Map.entry("cat", 185),
            Map.entry("blocks", 345),
            Map.entry("chirp", 185),
            Map.entry("far", 174),
            Map.entry("mall", 197),
            Map.entry("mellohi", 96),
            Map.entry("stal", 150),
            Map.entry("strad", 188),
            Map.entry("ward", 251),
            Map.entry("11", 71),
            Map.entry("wait", 238),
            Map.entry("pigstep", 149),
            Map.entry("otherside", 195),
            Map.entry("5", 178),
            Map.entry("relic", 218),
            Map.entry("creator", 176),
            Map.entry("creator_music_box", 73),
            Map.entry("precipice", 299));

    /**
     * Duración en segundos de los sonidos propios del paquete.
     */
    private static final Map<String, Integer> OWN = Map.of(
            "farmrush:music.calm", 32,
            "farmrush:music.tense", 20,
            "farmrush:music.frantic", 16);

    /**
     * Duración supuesta de un sonido del que no se conoce la duración.
     */
    private static final int UNKNOWN_LENGTH = 60;

    private final File file;
    private final Logger logger;
    private YamlConfiguration config = new YamlConfiguration();
    /**
     * Set when an existing file could not be read or parsed, and cleared at the start of each
     * reload.
     */
    private boolean broken;

    public MusicStore(File file, Logger logger) {
        this.file = Objects.requireNonNull(file, "file");
        this.logger = Objects.requireNonNull(logger, "logger");
        // The constructor reads the file immediately, so the store is usable as soon as it exists.
        reload();
    }

    /** Vuelve a leer el archivo. Si no se puede leer, no hay música y no se guarda nada. */
    public void reload() {
        YamlConfiguration fresh = new YamlConfiguration();
        broken = false;
        // A missing file is not an error: nothing is read and broken stays false, so the first
        // setter creates the file.
        if (file.exists()) {
            try {
                fresh.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | InvalidConfigurationException e) {
                broken = true;
                fresh = new YamlConfiguration();
                logger.log(Level.WARNING, "music.yml no se puede leer; no habrá música", e);
            }
        }
        // Primero se lee entero y solo después se cambia la configuración en uso.
        config = fresh;
        // Se avisa una vez al leer.
        for (Phase phase : phases()) {
            // Only the primary sound is checked, so an invalid fallback is not reported. The
            // warning does not remove the phase; MatchMusic.tick later treats that sound as no
            // music.
            if (key(phase.track().sound()).isEmpty()) {
                logger.warning(
                        "music.yml: sonido no válido en la fase «" + phase.id() + "»: " + phase.track().sound());
            }
        }
    }

    public boolean enabled() {
        return config.getBoolean("enabled", false);
    }

    /** Entre 0 y 4. */
    public float volume() {
        // Clamps the configured value: 7.5 becomes 4.0, -1 becomes 0.0, and a missing value gives
        // 0.6.
        return (float) Math.max(0.0, Math.min(4.0, config.getDouble("volume", 0.6)));
    }

    public Sound.Source source() {
        // Upper-casing makes the match case-insensitive, so "record" and "Record" both give
        // RECORD. An unknown name also falls back to RECORD.
        String name = config.getString("category", "record").toUpperCase(Locale.ROOT);
        for (Sound.Source source : Sound.Source.values()) {
            if (source.name().equals(name)) {
                return source;
            }
        }
        return Sound.Source.RECORD;
    }

    /** Las fases, en el orden en que están en el archivo. */
    public List<Phase> phases() {
        List<Phase> phases = new ArrayList<>();
        ConfigurationSection section = config.getConfigurationSection("phases");
        if (section == null) {
            return phases;
        }
        // getKeys(false) lists only the direct children of phases, in file order. A child that is
        // a plain value rather than a section is skipped.
        for (String id : section.getKeys(false)) {
            ConfigurationSection phase = section.getConfigurationSection(id);
            if (phase == null) {
                continue;
            }
            String sound = phase.getString("sound", "");
            String fallback = phase.getString("fallback", "");
            // A negative from is raised to 0, which makes the phase a default one in phaseAt. A
            // blank or missing fallback gives null.
            phases.add(new Phase(
                    id,
                    Math.max(0, phase.getInt("from", 0)),
                    new Track(sound, length(phase.getInt("length", 0), sound)),
                    fallback.isBlank()
                            ? null
                            : new Track(fallback, length(phase.getInt("fallback-length", 0), fallback))));
        }
        return phases;
    }

    public Optional<Phase> phase(String id) {
        // The match ignores case and the first one wins, so two ids differing only in case resolve
        // to the earlier one in the file.
        return phases().stream()
                .filter(p -> p.id().equalsIgnoreCase(id))
                .findFirst();
    }

    /** La fase que toca con los segundos que quedan: la de menor {@code from} que ya ha empezado. */
    public Optional<Phase> phaseAt(long secondsLeft) {
        // Take calm from 0, tense from 60 and frantic from 15. At 90 seconds left no nonzero phase
        // qualifies, so calm is returned. At 45 only tense qualifies. At 10 both tense and frantic
        // qualify, and frantic wins with the smaller from. Because of the <=, the later of two
        // equal from values wins.
        Phase best = null;
        Phase start = null;
        for (Phase phase : phases()) {
            if (phase.from() == 0) {
                // La de from 0 suena cuando no toca ninguna otra; vale la primera.
                start = start == null ? phase : start;
                continue;
            }
            if (secondsLeft <= phase.from() && (best == null || phase.from() <= best.from())) {
                best = phase;
            }
        }
        // Empty only when there is no from-0 phase and no other phase has started yet.
        return Optional.ofNullable(best != null ? best : start);
    }

    /** La clave ya armada, o vacía si el sonido no lo es. */
    public static Optional<Key> key(String sound) {
        if (sound == null || sound.isBlank()) {
            return Optional.empty();
        }
        try {
            // Key.key parses namespace:value and uses the minecraft namespace when there is no
            // colon. A malformed string throws, and the catch turns that into an empty result.
            return Optional.of(Key.key(sound));
        } catch (RuntimeException notAKey) {
            return Optional.empty();
        }
    }

    /** Cuánto dura un sonido de los que se conocen, o vacío si no se sabe. */
    public static Optional<Integer> knownLength(String sound) {
        // Normalizing through key means music_disc.cat and minecraft:music_disc.cat find the same
        // entry. An unparsable sound becomes "" and matches nothing.
        String full = key(sound).map(Key::asString).orElse("");
        if (OWN.containsKey(full)) {
            return Optional.of(OWN.get(full));
        }
        final String disc = "minecraft:music_disc.";
        return full.startsWith(disc) ? Optional.ofNullable(DISCS.get(full.substring(disc.length()))) : Optional.empty();
    }

    private static int length(int configured, String sound) {
        // A configured length above 0 wins. Zero or a negative value falls back to the known
        // length, then to UNKNOWN_LENGTH, so an unknown sound with no length restarts every 60
        // seconds.
        return configured > 0 ? configured : knownLength(sound).orElse(UNKNOWN_LENGTH);
    }

    // --- edición ----------------------------------------------------------------------------

    public boolean setEnabled(boolean enabled) {
        // Setters change the in-memory configuration before saving, so the new value is used even
        // when save returns false.
        config.set("enabled", enabled);
        return save();
    }

    public boolean setVolume(double volume) {
        config.set("volume", Math.max(0.0, Math.min(4.0, volume)));
        return save();
    }

    public boolean setSound(String phase, String sound, int seconds) {
        String path = "phases." + phase;
        config.set(path + ".sound", sound);
        // The resolved length is written to the file, so passing 0 stores the known or default
        // length rather than 0.
        config.set(path + ".length", length(seconds, sound));
        return save();
    }

    public boolean setFrom(String phase, int seconds) {
        // Setting null removes the key, so phases() reads from as 0 and the phase becomes a
        // default one.
        config.set("phases." + phase + ".from", seconds > 0 ? seconds : null);
        return save();
    }

    private boolean save() {
        // While broken, the in-memory configuration is empty, and writing it would replace the
        // file that could not be read.
        if (broken) {
            // Habría que reescribir a partir de uno que no se ha podido entender.
            return false;
        }
        try {
            config.save(file);
            return true;
        } catch (IOException e) {
            logger.log(Level.WARNING, "No se pudo guardar music.yml", e);
            return false;
        }
    }
}
