/*
 * Starts the SQL pool in a fixed order: create it, probe it with SELECT 1, then optionally apply a
 * classpath init script, blocking on each asynchronous step. The outcome is packed into a
 * BootResult. Any exception closes a pool already created and becomes a failure result whose
 * detail says whether the init script or the connection failed. When fail-fast is on, failure
 * throws BeanCreationException instead of returning.
 */
package mnv.io.data.pool;

import io.vertx.core.Vertx;
import io.vertx.sqlclient.Pool;

import lombok.extern.slf4j.Slf4j;

import mnv.io.data.config.DataSourceSettings;
import mnv.io.data.dialect.DbDialect;
import mnv.io.data.exception.DatasourceStartupError;
import mnv.io.exception.BeanCreationException;

/**
 * Boots the Vert.x SQL pool, verifies connectivity, and applies the optional init script.
 */
@Slf4j
public final class DatasourceBootstrap {

    private DatasourceBootstrap() {}

    public static BootResult boot(Vertx vertx) {
        Pool pool = null;
        // Stays null until the init script setting is read; a non-null value makes failure()
        // report an init-script error rather than a connection error.
        String script = null;
        try {
            pool = VertxSqlPoolFactory.create(vertx);
            verify(pool);
            if (DataSourceSettings.initEnabled()) {
                script = DataSourceSettings.initScript();
                if (script == null || script.isBlank()) {
                    log.warn("Datasource init enabled but no script configured — skipping");
                } else {
                    // join blocks this thread until the script finishes, and a failed run rethrows
                    // here so the catch below handles it.
                    SqlScriptRunner.runClasspathScript(pool, script)
                            .toCompletionStage().toCompletableFuture().join();
                    log.info("Datasource init script applied: {}", script);
                }
            }
            DbDialect dialect = DataSourceSettings.dialect();
            log.info("Datasource ready: dialect={}", dialect.id());
            return BootResult.success(pool);
        } catch (Exception err) {
            // A pool created before a later step failed is closed so its connections are not left
            // open.
            if (pool != null) {
                pool.close();
            }
            return BootResult.failure(script, err);
        }
    }

    private static void verify(Pool pool) {
        // join turns the probe into a synchronous check, so an unreachable database fails boot
        // right here.
        pool.query("SELECT 1 AS ok").execute()
                .toCompletionStage().toCompletableFuture().join();
    }

    /**
     * On success the pool is set and both error strings are null; on a failure that does not fail
     * fast the pool is null, success is false and both strings are set.
     */
    public record BootResult(
            Pool pool,
            String errorSummary,
            String errorDetail,
            boolean success) {

        static BootResult success(Pool pool) {
            return new BootResult(pool, null, null, true);
        }

        static BootResult failure(String script, Exception error) {
            String detail = script != null
                    ? DatasourceStartupError.initScriptFailed(script, error)
                    : DatasourceStartupError.connectionFailed(error);
            String summary = summarize(detail, error);
            log.error(detail);
            // Throwing here propagates out of boot, because boot's catch block has already run by
            // this point.
            if (DataSourceSettings.failFast()) {
                throw new BeanCreationException(detail.trim(), error);
            }
            log.warn("Datasource unavailable — application continues (datasource.fail-fast=false)");
            return new BootResult(null, summary, detail, false);
        }

        private static String summarize(String detail, Throwable error) {
            Throwable root = error;
            // Walks to the deepest cause, and stops at a cause that points to itself so the loop
            // ends.
            while (root.getCause() != null && root.getCause() != root) {
                root = root.getCause();
            }
            if (root.getMessage() != null && !root.getMessage().isBlank()) {
                return root.getMessage().trim();
            }
            // Fallback when the root has no message: the first non-blank detail line that does not
            // start with a "═" or "──" rule.
            for (String line : detail.split("\n")) {
                String t = line.trim();
                if (!t.isEmpty() && !t.startsWith("═") && !t.startsWith("──")) {
                    return t;
                }
            }
            return "Datasource startup failed";
        }
    }
}
