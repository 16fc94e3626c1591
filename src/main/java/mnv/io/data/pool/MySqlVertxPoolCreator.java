/*
 * Builds a native MySQL client pool from the shared pool options. Connection details come from the
 * connection URI when one is set. Otherwise host, port, database, user and password are read one
 * by one from the settings.
 */
package mnv.io.data.pool;

import io.vertx.core.Vertx;
import io.vertx.mysqlclient.MySQLBuilder;
import io.vertx.mysqlclient.MySQLConnectOptions;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.PoolOptions;

import mnv.io.data.config.DataSourceSettings;

/**
 * Native MySQL Vert.x client pool.
 */
final class MySqlVertxPoolCreator {

    private MySqlVertxPoolCreator() {}

    static Pool create(Vertx vertx, PoolOptions poolOptions) {
        return MySQLBuilder.pool()
                .with(poolOptions)
                .connectingTo(resolveOptions())
                .using(vertx)
                .build();
    }

    private static MySQLConnectOptions resolveOptions() {
        String uri = DataSourceSettings.connectionUri();
        // A URI takes precedence, so the separate host, port and credential settings are ignored
        // whenever one is present.
        if (uri != null) {
            return MySQLConnectOptions.fromUri(uri);
        }
        return new MySQLConnectOptions()
                .setHost(DataSourceSettings.host())
                .setPort(DataSourceSettings.port())
                .setDatabase(DataSourceSettings.database())
                .setUser(DataSourceSettings.username())
                .setPassword(DataSourceSettings.password());
    }
}
