/*
 * A unit of database work that receives a connection and may throw SQLException.
 */
package studio.welmeren.farmrush.paper.persistence;

import java.sql.Connection;
import java.sql.SQLException;

/** El trabajo que necesita una conexión. */
@FunctionalInterface
public interface SqlTask<T> {
    T run(Connection connection) throws SQLException;
}
