package mnv.io.data.tx;

import mnv.io.data.client.SqlConnection;

/** Holds the connection bound by {@link TransactionRunner} for the current thread. */
public final class TransactionContext {

    /**
     * Per thread: a connection bound on one thread is invisible to work continuing on another.
     */
    private static final ThreadLocal<SqlConnection> ACTIVE = new ThreadLocal<>();

    private TransactionContext() {}

    public static void bind(SqlConnection connection) {
        ACTIVE.set(connection);
    }

    public static SqlConnection current() {
        return ACTIVE.get();
    }

    /**
     * remove() drops the entry, so a pooled thread does not keep the connection.
     */
    public static void clear() {
        ACTIVE.remove();
    }
}
