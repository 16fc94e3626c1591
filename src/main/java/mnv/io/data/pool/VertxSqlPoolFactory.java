/*
 * Creates the SQL pool. It refuses when the datasource is disabled, then builds shared pool
 * options with max size, name and connect timeout. Finally it hands them to the creator chosen by
 * the dialect's client kind.
 */
package mnv.io.data.pool;

import io.vertx.core.Vertx;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.PoolOptions;

import lombok.extern.slf4j.Slf4j;

import mnv.io.data.config.DataSourceSettings;
import mnv.io.data.dialect.DbDialect;
import mnv.io.exception.BeanCreationException;

/**
 * Creates the Vert.x SQL pool from {@link DataSourceSettings}.
 */
@Slf4j
public final class VertxSqlPoolFactory {

    private VertxSqlPoolFactory() {}

    public static Pool create(Vertx vertx) {
        if (!DataSourceSettings.enabled()) {
            // This is thrown before anything is created; DatasourceBootstrap's catch turns it into
            // a failure result.
            throw new BeanCreationException("datasource.enabled=false — cannot create SQL pool");
        }
        DbDialect dialect = DataSourceSettings.dialect();
        PoolOptions opts = SqlConnectTimeouts.apply(new PoolOptions()
                .setMaxSize(DataSourceSettings.maxPoolSize())
                .setName(DataSourceSettings.poolName()));

        // The switch expression lists all three client kinds without a default, so adding a kind
        // requires adding a case here.
        Pool pool = switch (dialect.clientKind()) {
            case NATIVE_MYSQL -> MySqlVertxPoolCreator.create(vertx, opts);
            case NATIVE_PG    -> PgVertxPoolCreator.create(vertx, opts);
            case JDBC_POOL    -> JdbcVertxPoolCreator.create(vertx, opts);
        };

        // The label comes from usesNativeClient rather than from clientKind.
        log.info("Vert.x SQL pool started: dialect={} client={}",
                dialect.id(),
                dialect.usesNativeClient() ? "native" : "jdbc-pool");
        return pool;
    }
}
