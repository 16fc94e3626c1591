/*
 * Wraps one Vert.x SQL pool behind query, update and transaction methods that report failure as
 * failed futures carrying DataAccessException. The boot outcome lives in two volatile fields, the
 * pool and an error summary, which every other method reads. Calls with parameters have their SQL
 * rewritten by SqlPlaceholders for the configured dialect, and rows come back through
 * SqlRowMapper. reconnect and close swap or drop the pool under a lock on this instance.
 */
package mnv.io.data.client;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.RowSet;
import io.vertx.sqlclient.Tuple;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import mnv.io.annotation.Service;
import mnv.io.data.config.DataSourceSettings;
import mnv.io.data.dialect.DbDialect;
import mnv.io.data.exception.DataAccessException;
import mnv.io.data.pool.DatasourceBootstrap;
import mnv.io.data.sql.SqlPlaceholders;

/**
 * Vert.x {@link Pool}-backed database facade (MySQL, MariaDB, PostgreSQL, SQLite).
 */
@Slf4j
@Service
public final class DatabaseClient {

    private final Vertx vertx;
    /**
     * Null before a successful boot, after a failed one and after close; volatile so other threads
     * see reconnect and close.
     */
    private volatile Pool pool;
    /**
     * Last boot failure text, cleared on success, reconnect and close.
     */
    private volatile String startupErrorSummary;

    public DatabaseClient(Vertx vertx) {
        this.vertx = vertx;
        // With the datasource off there is no boot and no hook, so every call fails with "Database
        // is not connected".
        if (DataSourceSettings.enabled()) {
            applyBootResult(DatasourceBootstrap.boot(vertx));
            // closeQuietly logs rather than throws, so a failing close does not break JVM
            // shutdown.
            Runtime.getRuntime().addShutdownHook(new Thread(this::closeQuietly, "mnvx-sql-pool-shutdown"));
        }
    }

    public boolean connected() {
        return pool != null;
    }

    /**
     * Reports a live pool, the same as connected(), not the configuration flag that configured()
     * gives.
     */
    public boolean enabled() {
        return connected();
    }

    public boolean configured() {
        return DataSourceSettings.enabled();
    }

    public Optional<String> startupError() {
        return Optional.ofNullable(startupErrorSummary);
    }

    public DbDialect dialect() {
        return DataSourceSettings.dialect();
    }

    /**
     * Underlying Vert.x pool (Pg/MySQL/JDBC).
     */
    public Pool pool() {
        // Throws at once when no pool is held, unlike query and update, which return a failed
        // future.
        ensurePool();
        return pool;
    }

    public Future<QueryResult> query(String sql, Object... params) {
        // Not being connected comes back as a failed future rather than an exception. The pool is
        // read once, so a reconnect or close on another thread can't null it after the check.
        Pool current = pool;
        if (current == null) {
            return unavailableFuture();
        }
        // Without parameters the SQL runs as a plain query, untouched by placeholder rewriting.
        if (params == null || params.length == 0) {
            return current.query(sql)
                    .execute()
                    .map(SqlRowMapper::fromRowSet)
                    .recover(err -> wrapFailure(sql, err));
        }
        // Values bind by position; the rewritten SQL is what appears in error messages.
        String prepared = prepareSql(sql, params);
        return current.preparedQuery(prepared)
                .execute(Tuple.wrap(params))
                .map(SqlRowMapper::fromRowSet)
                .recover(err -> wrapFailure(prepared, err));
    }

    public Future<Integer> update(String sql, Object... params) {
        Pool current = pool;
        if (current == null) {
            return unavailableFuture();
        }
        String prepared = prepareSql(sql, params);
        Future<RowSet<Row>> exec = params == null || params.length == 0
                ? current.query(sql).execute()
                : current.preparedQuery(prepared).execute(Tuple.wrap(params));
        return exec.map(rowSet -> rowSet.rowCount())
                .recover(err -> wrapFailure(prepared, err));
    }

    public <T> Future<T> withTransaction(TransactionCallback<T> callback) {
        Pool current = pool;
        if (current == null) {
            return unavailableFuture();
        }
        // Vert.x commits when the callback's future succeeds and rolls back when it fails. Errors
        // carry no SQL text, since the failing statement isn't known here.
        DbDialect dialect = dialect();
        return current.withTransaction(conn -> callback.execute(new SqlConnection(conn, dialect)))
                .recover(err -> wrapFailure(null, err));
    }

    public Future<JsonObject> reconnect() {
        if (!DataSourceSettings.enabled()) {
            return Future.succeededFuture(statusBody(false, "datasource.enabled=false"));
        }
        // Close and boot run off the event loop and under this instance's lock, so they can't
        // interleave with close() or another reconnect.
        return vertx.executeBlocking(() -> {
            synchronized (this) {
                closePoolOnly();
                startupErrorSummary = null;
                applyBootResult(DatasourceBootstrap.boot(vertx));
            }
            return null;
        }).compose(v -> ping());
    }

    public Future<JsonObject> ping() {
        // Not connected yields a successful future with ok=false; only a failing SELECT 1 gives a
        // failed future.
        if (pool == null) {
            return Future.succeededFuture(statusBody(false,
                    startupErrorSummary != null ? startupErrorSummary : "Database not connected"));
        }
        return query("SELECT 1 AS ok").map(result -> new JsonObject()
                .put("ok", true)
                .put("connected", true)
                .put("configured", true)
                .put("dialect", dialect().id())
                .put("client", dialect().usesNativeClient() ? "vertx-native" : "vertx-jdbc-pool")
                .put("rows", result.hasRows() ? 1 : 0));
    }

    public JsonObject status() {
        return statusBody(connected(), startupErrorSummary);
    }

    public void close() {
        synchronized (this) {
            closePoolOnly();
            startupErrorSummary = null;
        }
        log.info("Vert.x SQL pool closed");
    }

    /**
     * A failed boot drops any pool reference; its summary may itself be null.
     */
    private void applyBootResult(DatasourceBootstrap.BootResult result) {
        if (result.success()) {
            pool = result.pool();
            startupErrorSummary = null;
        } else {
            pool = null;
            startupErrorSummary = result.errorSummary();
        }
    }

    private void closePoolOnly() {
        if (pool != null) {
            pool.close();
            pool = null;
        }
    }

    private void ensurePool() {
        if (pool == null) {
            throw new DataAccessException(startupErrorSummary != null
                    ? "Database unavailable: " + startupErrorSummary
                    : "Database is not connected");
        }
    }

    private void closeQuietly() {
        try {
            close();
        } catch (Exception e) {
            log.warn("SQL pool shutdown: {}", e.getMessage());
        }
    }

    private JsonObject statusBody(boolean connected, String message) {
        JsonObject body = new JsonObject()
                .put("configured", DataSourceSettings.enabled())
                .put("connected", connected)
                .put("ok", connected)
                .put("dialect", dialect().id());
        if (message != null) {
            body.put("message", message);
        }
        return body;
    }

    private <T> Future<T> unavailableFuture() {
        String message = startupErrorSummary != null
                ? "Database unavailable: " + startupErrorSummary
                : "Database is not connected";
        return Future.failedFuture(new DataAccessException(message));
    }

    private String prepareSql(String sql, Object... params) {
        if (params == null || params.length == 0) {
            return sql;
        }
        return SqlPlaceholders.forPrepared(sql, dialect());
    }

    /**
     * DataAccessException passes through so messages aren't prefixed twice. For sql "SELECT x" and
     * error "no such column" the message becomes "SQL [SELECT x]: no such column", keeping the
     * cause.
     */
    private static <T> Future<T> wrapFailure(String sql, Throwable err) {
        if (err instanceof DataAccessException) {
            return Future.failedFuture(err);
        }
        String message = err.getMessage();
        if (sql != null && !sql.isBlank()) {
            message = "SQL [" + sql + "]: " + message;
        }
        return Future.failedFuture(new DataAccessException(message, err));
    }

}
