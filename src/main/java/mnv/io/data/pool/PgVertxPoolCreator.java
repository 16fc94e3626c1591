/*
 * Builds a native PostgreSQL client pool from the shared pool options. Connection details come
 * from the connection URI when one is set. Otherwise host, port, database, user and password are
 * read separately from the settings.
 */
package mnv.io.data.pool;

import io.vertx.core.Vertx;
import io.vertx.pgclient.PgBuilder;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.PoolOptions;

import mnv.io.data.config.DataSourceSettings;

/**
 * Native PostgreSQL Vert.x client pool.
 */
final class PgVertxPoolCreator {

    private PgVertxPoolCreator() {}

    static Pool create(Vertx vertx, PoolOptions poolOptions) {
        return PgBuilder.pool()
                .with(poolOptions)
                .connectingTo(resolveOptions())
                .using(vertx)
                .build();
    }

    private static PgConnectOptions resolveOptions() {
        String uri = DataSourceSettings.connectionUri();
        // A URI takes precedence, so the individual host, port and credential settings are ignored
        // whenever one is present.
        if (uri != null) {
            return PgConnectOptions.fromUri(uri);
        }
        return new PgConnectOptions()
                .setHost(DataSourceSettings.host())
                .setPort(DataSourceSettings.port())
                .setDatabase(DataSourceSettings.database())
                .setUser(DataSourceSettings.username())
                .setPassword(DataSourceSettings.password());
    }
}
