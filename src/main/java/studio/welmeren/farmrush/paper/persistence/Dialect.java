/*
 * Names the two supported SQL engines and holds the text that differs between them: where each
 * engine's migrations live and how to write an insert that skips or updates a row on a key
 * conflict. Statements are built by plain concatenation, so every argument must already be SQL
 * text, such as column names and ? placeholders.
 */
package studio.welmeren.farmrush.paper.persistence;

/**
 * Dialecto SQL del backend de persistencia.
 *
 * <p>Cada motor tiene su propia carpeta de migraciones.
 */
public enum Dialect {

    SQLITE("db/migrations"),
    MYSQL("db/mysql");

    private final String migrationFolder;

    Dialect(String migrationFolder) {
        this.migrationFolder = migrationFolder;
    }

    /** Carpeta del classpath con las migraciones de este dialecto. */
    String migrationFolder() {
        return migrationFolder;
    }

    /**
     * Inserción que ignora las filas repetidas, con la sintaxis de cada motor.
     */
    String insertIgnore(String table, String columns, String values) {
        String insert = "INTO " + table + " (" + columns + ") VALUES (" + values + ")";
        // For insertIgnore("t", "a, b", "?, ?"), SQLite gives INSERT INTO t (a, b) VALUES (?, ?)
        // ON CONFLICT DO NOTHING and MySQL gives INSERT IGNORE INTO t (a, b) VALUES (?, ?).
        return this == SQLITE
                ? "INSERT " + insert + " ON CONFLICT DO NOTHING"
                : "INSERT IGNORE " + insert;
    }

    /** Inserción que, si la clave ya existe, actualiza las columnas {@code updated}; con la sintaxis del motor. */
    String upsert(String table, String columns, String values, String key, String... updated) {
        StringBuilder sql = new StringBuilder("INSERT INTO ")
                .append(table).append(" (").append(columns)
                .append(") VALUES (").append(values).append(')')
                .append(this == SQLITE
                        ? " ON CONFLICT (" + key + ") DO UPDATE SET "
                        : " ON DUPLICATE KEY UPDATE ");
        // With key "id" and updated "n", SQLite appends ON CONFLICT (id) DO UPDATE SET n =
        // excluded.n and MySQL appends ON DUPLICATE KEY UPDATE n = VALUES(n). MySQL ignores key
        // and reacts to whichever unique key conflicts.
        for (int i = 0; i < updated.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(updated[i]).append(" = ")
                    .append(this == SQLITE ? "excluded." + updated[i] : "VALUES(" + updated[i] + ")");
        }
        return sql.toString();
    }
}
