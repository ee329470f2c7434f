/*
 * Brings the database schema up to the newest known migration. The versions already applied are
 * kept in a schema_version table that the runner owns. Each pending migration is read from the
 * plugin class loader, split into single statements and run in one transaction together with its
 * schema_version row, in list order. A database whose recorded version is newer than every known
 * migration is refused, and the connection gets its auto-commit mode back whatever happens.
 */
package studio.welmeren.farmrush.paper.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Aplica al esquema las migraciones pendientes, en orden y cada una en su propia transacción.
 */
public final class MigrationRunner {

    private final List<Migration> migrations;
    private final ClassLoader loader;

    public MigrationRunner(List<Migration> migrations, ClassLoader loader) {
        this.migrations = List.copyOf(migrations);
        this.loader = Objects.requireNonNull(loader, "loader");
    }

    /**
     * Migra la base hasta la última versión conocida.
     *
     * @throws SQLException si falla una migración o el esquema es más nuevo que el plugin
     */
    public Report migrate(Connection connection) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        String driver = meta.getDriverName() + " " + meta.getDriverVersion();
        int latest = migrations.stream().mapToInt(Migration::version).max().orElse(0);
        boolean previous = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            int from = currentVersion(connection);
            if (from > latest) {
                throw new SQLException("El esquema de la base (v" + from
                        + ") es más nuevo que el que conoce el plugin (v" + latest + ")");
            }
            List<Integer> applied = new ArrayList<>();
            for (Migration migration : migrations) {
                // Versions at or below the recorded one are already in the database.
                if (migration.version() > from) {
                    apply(connection, migration);
                    applied.add(migration.version());
                }
            }
            return new Report(from, applied.isEmpty() ? from : applied.get(applied.size() - 1),
                    List.copyOf(applied), driver);
        } finally {
            connection.setAutoCommit(previous);
        }
    }

    /** Crea la tabla de versiones si falta y devuelve la versión más alta aplicada (0 si ninguna). */
    private static int currentVersion(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS schema_version ("
                    + "version INTEGER NOT NULL PRIMARY KEY, "
                    + "description VARCHAR(255) NOT NULL, "
                    + "applied_at BIGINT NOT NULL)");
            int version;
            try (ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(version), 0) FROM schema_version")) {
                rs.next();
                version = rs.getInt(1);
            }
            connection.commit();
            return version;
        }
    }

    private void apply(Connection connection, Migration migration) throws SQLException {
        String script = read(migration.resource());
        try (Statement st = connection.createStatement()) {
            for (String sql : statements(script)) {
                st.execute(sql);
            }
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO schema_version (version, description, applied_at) VALUES (?, ?, ?)")) {
                ps.setInt(1, migration.version());
                ps.setString(2, migration.description());
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
            }
            connection.commit();
        } catch (SQLException | RuntimeException e) {
            // MySQL commits DDL implicitly, so there the rollback only undoes what came after the
            // last DDL statement; SQLite undoes the whole script.
            connection.rollback();
            throw new SQLException("Falló la migración V" + migration.version() + " ("
                    + migration.resource() + "): " + e.getMessage(), e);
        }
    }

    /** El script del classpath como texto; la ruta va sin barra inicial. */
    private String read(String resource) throws SQLException {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                throw new SQLException("No se encuentra la migración " + resource);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("No se pudo leer la migración " + resource, e);
        }
    }

    /**
     * Parte un script en sentencias sueltas: el driver de MySQL no acepta varias en una sola
     * llamada. Las líneas que empiezan por {@code --} son comentarios; no hay {@code ;} dentro de
     * literales.
     */
    private static List<String> statements(String script) {
        StringBuilder text = new StringBuilder();
        for (String line : script.split("\\R")) {
            if (!line.strip().startsWith("--")) {
                text.append(line).append('\n');
            }
        }
        List<String> out = new ArrayList<>();
        for (String sql : text.toString().split(";")) {
            if (!sql.isBlank()) {
                out.add(sql.strip());
            }
        }
        return out;
    }

    /**
     * Resultado de una migración: versión de partida, versión final, versiones aplicadas en
     * esta ejecución (vacía si el esquema ya estaba al día) y driver JDBC.
     */
    public record Report(int fromVersion, int toVersion, List<Integer> applied, String driverVersion) {
    }
}
