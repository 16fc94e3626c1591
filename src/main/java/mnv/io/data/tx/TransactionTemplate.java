package mnv.io.data.tx;

import io.vertx.core.Future;

import java.util.function.Supplier;

import mnv.io.annotation.Service;
import mnv.io.data.client.DatabaseClient;

/**
 * Executes transactional work. Must be called from a {@code @Transaction}-annotated method
 * on a {@code @Service}, {@code @Repository}, or {@code @Component} bean.
 *
 * <p>The caller must be a {@code @Service} (or {@code @Repository} / {@code @Component} bean)
 * with at least one {@code @Transaction}-annotated method on the call stack.
 */
@Service
public final class TransactionTemplate {

    private final DatabaseClient db;

    public TransactionTemplate(DatabaseClient db) {
        this.db = db;
    }

    /**
     * Transaction boundary for sync work. Blocks the calling thread until the transaction completes.
     * <strong>Never call this from the Vert.x event loop</strong> — use {@link #runAsync(Supplier)} instead.
     */
    public <R> R run(Supplier<R> work) {
        // Runs before any connection is taken. A missing @Transaction caller throws synchronously.
        TransactionResolver.resolveCaller();
        // Blocks until the transaction future completes. A failure surfaces as an exception from
        // await().
        return TransactionRunner.runSync(db, work).await();
    }

    /**
     * Non-blocking variant; returns the Future of the transaction.
     */
    public <R> Future<R> runAsync(Supplier<Future<R>> work) {
        // The check throws right here instead of returning a failed Future.
        TransactionResolver.resolveCaller();
        return TransactionRunner.run(db, work);
    }

    /**
     * Delegates to run, with the same caller check and blocking behaviour.
     */
    @Deprecated
    public <R> R await(Supplier<R> work) {
        return run(work);
    }
}
