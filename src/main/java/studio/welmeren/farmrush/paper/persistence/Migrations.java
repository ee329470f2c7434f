/*
 * Declares the ordered migration list for each dialect, building every script path from that
 * dialect's migration folder.
 */
package studio.welmeren.farmrush.paper.persistence;

import java.util.List;

/**
 * La tabla declarada de migraciones, una por base soportada.
 *
 * <p><b>El SQL vive bajo su carpeta de dialecto</b>; la tabla de abajo dice cuál.
 */
public final class Migrations {

    /**
     * Fixed to the SQLite list when the class loads; any other dialect has to call forDialect.
     */
    public static final List<Migration> ALL = forDialect(Dialect.SQLITE);

    /** Las migraciones para esta base. */
    public static List<Migration> forDialect(Dialect dialect) {
        String base = dialect.migrationFolder();
        // Versions ascend, so applying the list in order runs V1 before V2.
        return List.of(
                new Migration(1, "esquema inicial",
                        base + "/V1__esquema_inicial.sql"),
                new Migration(2, "servidor de cada partida",
                        base + "/V2__servidor.sql"));
    }

    private Migrations() {
    }
}
