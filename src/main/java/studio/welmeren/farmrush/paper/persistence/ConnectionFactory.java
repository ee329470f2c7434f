package studio.welmeren.farmrush.paper.persistence;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Abre conexiones JDBC según el dialecto configurado.
 */
public final class ConnectionFactory {

    private static final String SQLITE_DRIVER = "org.sqlite.JDBC";
    private static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";

    private final Dialect dialect;
    private final Path databaseFile;
    private final int busyTimeoutMillis;
    private final String url;
    /**
     * Passed to DriverManager together with the URL. It is empty for SQLite and holds the user,
     * password and driver options for MySQL.
     */
    private final Properties credentials;

    private ConnectionFactory(
            Dialect dialect, Path databaseFile, int busyTimeoutMillis, String url, Properties credentials) {
        this.dialect = dialect;
        this.databaseFile = databaseFile;
        this.busyTimeoutMillis = busyTimeoutMillis;
        this.url = url;
        this.credentials = credentials;
    }

    /** Fábrica de SQLite. */
    public ConnectionFactory(Path databaseFile, int busyTimeoutMillis) {
        // The absolute path keeps the URL independent of the process working directory.
        this(
                Dialect.SQLITE,
                databaseFile,
                busyTimeoutMillis,
                "jdbc:sqlite:" + databaseFile.toAbsolutePath(),
                new Properties());
    }

    /**
     * Fábrica de MySQL/MariaDB.
     *
     * <p>Con {@code ssl} se exige cifrado; sin él se permite pedir la clave pública del servidor
     * ({@code allowPublicKeyRetrieval}).
     */
    public static ConnectionFactory mysql(
            String host, int port, String database, String user, String password, boolean ssl) {
        Properties credentials = new Properties();
        credentials.setProperty("user", user);
        credentials.setProperty("password", password);
        credentials.setProperty("sslMode", ssl ? "REQUIRED" : "DISABLED");
        credentials.setProperty("allowPublicKeyRetrieval", Boolean.toString(!ssl));
        // Connector/J reads both timeouts in milliseconds: 5 s to connect and 15 s per socket
        // read.
        credentials.setProperty("connectTimeout", "5000");
        credentials.setProperty("socketTimeout", "15000");
        credentials.setProperty("characterEncoding", "utf8");
        return new ConnectionFactory(
                Dialect.MYSQL,
                null,
                0,
                "jdbc:mysql://" + host + ":" + port + "/" + database,
                credentials);
    }

    public Dialect dialect() {
        return dialect;
    }

    /** Archivo de SQLite; {@code null} cuando se apunta a MySQL. */
    public Path databaseFile() {
        return databaseFile;
    }

    /** Comprueba que el driver de JDBC está en el servidor. */
    public void requireDriver() throws SQLException {
        String driver = dialect == Dialect.SQLITE ? SQLITE_DRIVER : MYSQL_DRIVER;
        try {
            // Loading the class by name fails early with a clear message when the driver jar is
            // absent.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new SQLException("No se encuentra el driver JDBC (" + driver + ") en el servidor", e);
        }
    }

    /**
     * Abre una conexión nueva, con el dialecto activo listo para escribir.
     */
    public Connection open() throws SQLException {
        // Checked on every open, so a missing driver surfaces here as this SQLException rather
        // than as DriverManager's no-suitable-driver error.
        requireDriver();
        Connection connection = DriverManager.getConnection(url, credentials);
        if (dialect == Dialect.MYSQL) {
            // Los PRAGMA solo se aplican a SQLite.
            return connection;
        }
        try (Statement st = connection.createStatement()) {
            // WAL permite leer en paralelo con la escritura y reduce el bloqueo de archivos en disco.
            st.execute("PRAGMA journal_mode=WAL");
            // SQLite leaves foreign key enforcement off by default and sets it per connection, so
            // it must run on every new one.
            st.execute("PRAGMA foreign_keys=ON");
            st.execute("PRAGMA synchronous=NORMAL");
            // Makes SQLite wait this many milliseconds on a locked database before failing.
            st.execute("PRAGMA busy_timeout=" + busyTimeoutMillis);
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
        return connection;
    }
}
