/*
 * Holds validated storage options for either a local SQLite file or a MySQL connection, plus
 * executor and flush timing. DEFAULTS nests MySql.DEFAULTS, and usesMySql() derives the backend
 * choice from the type string.
 */
package studio.welmeren.farmrush.core.settings;

import java.util.Objects;

/**
 * Ajustes de almacenamiento: archivo SQLite local o conexión MySQL, cola del
 * ejecutor y volcado periódico.
 */
public record StorageSettings(
        String databaseFile,
        int busyTimeoutMillis,
        int queueCapacity,
        int shutdownTimeoutSeconds,
        int flushIntervalSeconds,
        String type,
        /** Identificador de este servidor. */
        String serverId,
        MySql mysql) {

    /** Conexión a MySQL. */
    public record MySql(String host, int port, String database, String user,
                        String password, boolean ssl) {

        /**
         * The default password is empty. The constructor rejects a null password but accepts an
         * empty one.
         */
        public static final MySql DEFAULTS =
                new MySql("localhost", 3306, "farmrush", "farmrush", "", false);

        public MySql {
            Objects.requireNonNull(host, "host");
            Objects.requireNonNull(database, "database");
            Objects.requireNonNull(user, "user");
            Objects.requireNonNull(password, "password");
        }

        /** Sin la contraseña, para que no acabe en los registros. */
        @Override
        public String toString() {
            // The defaults render as farmrush@localhost:3306/farmrush. Both the password and the
            // ssl flag are left out.
            return user + "@" + host + ":" + port + "/" + database;
        }
    }

    public static final StorageSettings DEFAULTS =
            new StorageSettings("farmrush.db", 5_000, 1_024, 10, 15,
                    "sqlite", "server-1", MySql.DEFAULTS);

    public StorageSettings {
        Objects.requireNonNull(databaseFile, "databaseFile");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(serverId, "serverId");
        Objects.requireNonNull(mysql, "mysql");
    }

    public boolean usesMySql() {
        // Compares exactly against "mysql"; any other value, including "sqlite", returns false.
        return "mysql".equals(type);
    }
}
