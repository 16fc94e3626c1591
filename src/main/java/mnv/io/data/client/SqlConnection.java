/*
 * Runs queries and updates on the one connection Vert.x hands to a transaction callback, with the
 * dialect fixed when DatabaseClient created it. Parameterised SQL is rewritten through
 * SqlPlaceholders and bound by position. Unlike DatabaseClient, failures surface as the driver's
 * own errors, without a DataAccessException wrapper.
 */
package mnv.io.data.client;

import io.vertx.core.Future;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.RowSet;
import io.vertx.sqlclient.Tuple;

import mnv.io.data.dialect.DbDialect;
import mnv.io.data.sql.SqlPlaceholders;

/**
 * Transactional connection wrapper with dialect-aware SQL preparation.
 */
public final class SqlConnection {

    private final io.vertx.sqlclient.SqlConnection delegate;
    private final DbDialect dialect;

    /**
     * Package-private, so only this package, such as DatabaseClient.withTransaction, creates
     * instances.
     */
    SqlConnection(io.vertx.sqlclient.SqlConnection delegate, DbDialect dialect) {
        this.delegate = delegate;
        this.dialect = dialect;
    }

    public Future<QueryResult> query(String sql, Object... params) {
        if (params == null || params.length == 0) {
            return delegate.query(sql)
                    .execute()
                    .map(SqlRowMapper::fromRowSet);
        }
        String prepared = SqlPlaceholders.forPrepared(sql, dialect);
        return delegate.preparedQuery(prepared)
                .execute(Tuple.wrap(params))
                .map(SqlRowMapper::fromRowSet);
    }

    public Future<Integer> update(String sql, Object... params) {
        String prepared = SqlPlaceholders.forPrepared(sql, dialect);
        Future<RowSet<Row>> exec = params == null || params.length == 0
                ? delegate.query(sql).execute()
                : delegate.preparedQuery(prepared).execute(Tuple.wrap(params));
        return exec.map(rowSet -> rowSet.rowCount());
    }
}
