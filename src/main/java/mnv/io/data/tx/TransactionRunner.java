/*
 * Runs work inside db.withTransaction while that transaction's connection is bound to the current
 * thread through TransactionContext, so code called from the supplier can find it. run takes work
 * that returns a Future and clears the binding once that future settles, while runSync takes plain
 * work and clears it in a finally block.
 */
package mnv.io.data.tx;

import io.vertx.core.Future;

import java.util.function.Supplier;

import mnv.io.data.client.DatabaseClient;

public final class TransactionRunner {

    private TransactionRunner() {}

    public static <R> Future<R> run(DatabaseClient db, Supplier<Future<R>> work) {
        return db.withTransaction(
                conn -> {
                    // The connection is bound before the supplier runs, so everything it calls on
                    // this thread sees the connection.
                    TransactionContext.bind(conn);
                    Future<R> pending;
                    try {
                        pending = work.get();
                    } catch (Exception e) {
                        // A supplier that throws returns no future to clear on, so clear here.
                        TransactionContext.clear();
                        return Future.failedFuture(e);
                    }
                    // Clearing runs in recover on failure or in map on success, and the failure is
                    // passed on so withTransaction still sees it.
                    return pending
                            .recover(err -> {
                                TransactionContext.clear();
                                return Future.failedFuture(err);
                            })
                            .map(result -> {
                                TransactionContext.clear();
                                return result;
                            });
                });
    }

    public static <R> Future<R> runSync(DatabaseClient db, Supplier<R> work) {
        return db.withTransaction(
                conn -> {
                    TransactionContext.bind(conn);
                    try {
                        // The work runs synchronously, so the finally block clears the binding
                        // before the future is returned, whether the work succeeds or throws.
                        return Future.succeededFuture(work.get());
                    } catch (Exception e) {
                        return Future.failedFuture(e);
                    } finally {
                        TransactionContext.clear();
                    }
                });
    }
}
