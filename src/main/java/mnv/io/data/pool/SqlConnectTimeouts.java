/*
 * Reads the configured connect timeout in milliseconds and sets it on either pool options or JDBC
 * connect options. Both overloads change the object passed in and return it, so calls can be
 * chained.
 */
package mnv.io.data.pool;

import io.vertx.jdbcclient.JDBCConnectOptions;
import io.vertx.sqlclient.PoolOptions;

import java.util.concurrent.TimeUnit;

import mnv.io.data.config.DataSourceSettings;

/**
 * Applies the configured connect timeout to Vert.x SQL pool and JDBC options.
 */
final class SqlConnectTimeouts {

    private SqlConnectTimeouts() {}

    static PoolOptions apply(PoolOptions options) {
        int timeoutMs = DataSourceSettings.connectTimeoutMs();
        return options
                .setConnectionTimeout(timeoutMs)
                .setConnectionTimeoutUnit(TimeUnit.MILLISECONDS);
    }

    static JDBCConnectOptions apply(JDBCConnectOptions options) {
        options.setConnectTimeout(DataSourceSettings.connectTimeoutMs());
        return options;
    }
}
