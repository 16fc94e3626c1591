/*
 * Creates a JDBC-backed pool. The configured connection URI is used as the JDBC URL, or, when none
 * is set, a SQLite URL is derived from the database setting. The connect timeout is applied to the
 * connect options before the pool is built with the shared pool options.
 */
package mnv.io.data.pool;

import io.vertx.core.Vertx;
import io.vertx.jdbcclient.JDBCConnectOptions;
import io.vertx.jdbcclient.JDBCPool;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.PoolOptions;

import mnv.io.data.config.DataSourceSettings;

/**
 * SQLite and other JDBC-backed Vert.x pools.
 */
final class JdbcVertxPoolCreator {

    private JdbcVertxPoolCreator() {}

    static Pool create(Vertx vertx, PoolOptions poolOptions) {
        String jdbcUrl = DataSourceSettings.connectionUri();
        if (jdbcUrl == null) {
            jdbcUrl = SqliteJdbcUrl.resolve(DataSourceSettings.database());
        }
        JDBCConnectOptions options = SqlConnectTimeouts.apply(
                new JDBCConnectOptions().setJdbcUrl(jdbcUrl));
        return JDBCPool.pool(vertx, options, poolOptions);
    }
}
