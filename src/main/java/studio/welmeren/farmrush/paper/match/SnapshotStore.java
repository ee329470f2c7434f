/*
 * Keeps one YAML file per player, named after the UUID, holding a PlayerSnapshot. save writes to a
 * temporary file and moves it over the real one. load rebuilds the snapshot, using defaults for
 * missing fields. delete removes the file. Every failure is logged and never thrown, so callers
 * only see an empty result or nothing.
 */
package studio.welmeren.farmrush.paper.match;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/** One YAML snapshot file per player. */
final class SnapshotStore {
    private final java.io.File directory;
    private final Logger logger;

    SnapshotStore(java.io.File directory, Logger logger) {
        this.directory = directory;
        this.logger = logger;
    }

    private java.io.File file(UUID player) {
        return new java.io.File(directory, player + ".yml");
    }

    /** Written to a temp file and moved over the real one - a crash mid-save must not eat the backup. */
    void save(UUID player, PlayerSnapshot snapshot) {
        try {
            // Runs on every save, so a missing directory is recreated instead of failing the
            // write.
            java.nio.file.Files.createDirectories(directory.toPath());
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("location", snapshot.location());
            yaml.set("gamemode", snapshot.gameMode().name());
            yaml.set("food", snapshot.food());
            // Float fields are stored as doubles and narrowed back to float on load; exp below
            // follows the same rule.
            yaml.set("saturation", (double) snapshot.saturation());
            yaml.set("level", snapshot.level());
            yaml.set("exp", (double) snapshot.exp());
            // The array is stored as a list with empty slots kept, so load rebuilds the same slot
            // positions.
            yaml.set("contents", java.util.Arrays.asList(snapshot.contents()));
            java.io.File target = file(player);
            // The temp file sits in the same directory, so the move is a rename within one
            // filesystem.
            java.io.File temp = new java.io.File(directory, player + ".yml.tmp");
            yaml.save(temp);
            try {
                java.nio.file.Files.move(temp.toPath(), target.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.io.IOException atomicUnsupported) {
                // Some filesystems refuse atomic moves at all - a plain rename still beats not saving.
                java.nio.file.Files.move(temp.toPath(), target.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (java.io.IOException | RuntimeException e) {
            logger.log(Level.WARNING, "No se pudo guardar la copia de seguridad del inventario de " + player, e);
        }
    }

    /** Returns empty if no file exists or it cannot be read; an unreadable file is kept. */
    Optional<PlayerSnapshot> load(UUID player) {
        java.io.File file = file(player);
        // A missing file is the normal no-snapshot case and returns empty without a log line.
        if (!file.isFile()) {
            return Optional.empty();
        }
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            Location location = yaml.getLocation("location");
            // The location has no default; without one the whole snapshot is refused.
            if (location == null) {
                logger.warning("Copia de inventario de " + player + " sin posición válida; se conserva el archivo");
                return Optional.empty();
            }
            List<?> list = yaml.getList("contents", List.of());
            ItemStack[] contents = new ItemStack[list.size()];
            for (int i = 0; i < contents.length; i++) {
                // Anything that is not an item stack becomes an empty slot.
                contents[i] = list.get(i) instanceof ItemStack stack ? stack : null;
            }
            // Defaults when a key is missing: SURVIVAL, food 20, saturation 5.0, level 0 and exp
            // 0. An unknown game mode name makes valueOf throw, and that is caught below.
            GameMode mode = GameMode.valueOf(yaml.getString("gamemode", GameMode.SURVIVAL.name()));
            return Optional.of(new PlayerSnapshot(location, mode, contents,
                    yaml.getInt("food", 20), (float) yaml.getDouble("saturation", 5.0),
                    yaml.getInt("level"), (float) yaml.getDouble("exp")));
        } catch (RuntimeException e) {
            // The file stays on disk, so a later load reads it again instead of losing the backup.
            logger.log(Level.WARNING, "Copia de inventario de " + player + " ilegible; se conserva el archivo", e);
            return Optional.empty();
        }
    }

    /** Removes the player's snapshot file. */
    void delete(UUID player) {
        try {
            // deleteIfExists makes deleting an absent snapshot a quiet no-op.
            java.nio.file.Files.deleteIfExists(file(player).toPath());
        } catch (java.io.IOException e) {
            logger.log(Level.WARNING, "No se pudo borrar la copia de inventario de " + player, e);
        }
    }
}
