/*
 * Stores match batches that could not reach the database as JSON files, one per match, in a
 * folder. replay later pushes them through MatchStore.write on a connection the caller supplies.
 * save and replay share only the folder and the file naming, so saving the same match again
 * replaces its earlier file.
 */
package studio.welmeren.farmrush.paper.persistence;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Lotes de partida que no se pudieron escribir en la base de datos.
 *
 * <p>Se guardan como JSON en una carpeta y se reponen con {@link #replay}. Cada fichero se
 * borra solo tras escribirse bien su lote; una caída entre ambos pasos hace que el lote se
 * escriba dos veces.
 */
public final class FailedWrites {

    private final Path folder;
    private final Gson gson = new Gson();

    public FailedWrites(Path folder) {
        this.folder = Objects.requireNonNull(folder, "folder");
    }

    /** Guarda el lote que no entra, en un fichero por partida. */
    public Path save(MatchStore.Batch batch) throws IOException {
        Files.createDirectories(folder);
        // Every character outside letters, digits and hyphen becomes an underscore, so match id "m
        // 1/2" is saved as m_1_2.json.
        Path file = folder.resolve(batch.matchId().replaceAll("[^A-Za-z0-9-]", "_") + ".json");
        Files.writeString(file, gson.toJson(batch), StandardCharsets.UTF_8);
        return file;
    }

    /**
     * Re-despacha en orden de nombre y borra cada fichero SOLO tras su INSERT bueno.
     *
     * @return cuántos se pudieron reponer. Los que sigan fallando se quedan en disco y se
     *         anotan en {@code problems}.
     */
    public int replay(Connection connection, MatchStore store, List<String> problems) {
        if (!Files.isDirectory(folder)) {
            return 0;
        }
        List<Path> files = new ArrayList<>();
        try (Stream<Path> list = Files.list(folder)) {
            // Sorting by path gives a repeatable order. Files not ending in .json are left alone.
            list.filter(f -> f.toString().endsWith(".json")).sorted().forEach(files::add);
        } catch (IOException e) {
            // A listing failure is recorded and leaves the list empty, so replay returns 0.
            problems.add(folder + ": " + e.getMessage());
        }
        int recovered = 0;
        for (Path file : files) {
            try {
                MatchStore.Batch batch = gson.fromJson(Files.readString(file, StandardCharsets.UTF_8), MatchStore.Batch.class);
                // Gson reads an empty file as null; it is kept and reported like an unreadable one.
                if (batch == null) {
                    throw new JsonParseException("fichero vacío");
                }
                store.write(connection, batch);
                // Delete comes after write, so a failed write keeps the file for the next replay.
                // A failed delete after a good write is reported and not counted.
                Files.delete(file);
                recovered++;
            } catch (IOException | SQLException | JsonParseException e) {
                // Un fichero que falla no impide reponer el resto.
                problems.add(file.getFileName() + ": " + e.getMessage());
            }
        }
        return recovered;
    }
}
