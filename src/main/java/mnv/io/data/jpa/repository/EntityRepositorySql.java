/*
 * Builds query helpers on four abstract members, routing every read through rawQuery and every
 * write through rawUpdate. Results are turned into entity lists, an optional single entity, a
 * scalar or raw rows. The run* methods get their SQL by resolving a @Query or routine for the
 * calling method and check the declared kind before executing. Because writes all reach rawUpdate,
 * an implementation that overrides it controls every modifying path here.
 */
package mnv.io.data.jpa.repository;

import io.vertx.core.Future;

import java.util.List;
import java.util.Optional;

import mnv.io.data.client.QueryResult;
import mnv.io.data.client.SqlRow;
import mnv.io.data.dialect.DbDialect;
import mnv.io.data.exception.DataAccessException;
import mnv.io.data.jpa.mapper.EntityRowMapper;
import mnv.io.data.jpa.metadata.EntityMetadata;
import mnv.io.data.jpa.query.QueryResolver;
import mnv.io.data.jpa.query.ResolvedQuery;
import mnv.io.data.jpa.query.ResolvedRoutine;
import mnv.io.data.jpa.query.RoutineResolver;
import mnv.io.data.sql.RoutineSql;

/** Raw SQL bridge implemented by {@link EntityRepository}. */
interface EntityRepositorySql<T> {

    EntityMetadata<T> metadata();

    DbDialect dialect();

    Future<QueryResult> rawQuery(String sql, Object... params);

    Future<Integer> rawUpdate(String sql, Object... params);

    default Future<List<T>> queryList(String sql, Object... params) {
        return rawQuery(sql, params).map(r -> EntityRowMapper.fromResult(r, metadata()));
    }

    default Future<Optional<T>> queryOne(String sql, Object... params) {
        return rawQuery(sql, params).map(r -> EntityRowMapper.first(r, metadata()));
    }

    /**
     * Takes the "cnt" column if present, otherwise the first value that asMap iterates. For
     * example, a row {cnt: 5} gives 5, a row {total: "12"} gives 12, and an empty result gives 0.
     */
    default Future<Long> queryScalar(String sql, Object... params) {
        return rawQuery(sql, params).map(r -> {
            if (!r.hasRows()) return 0L;
            SqlRow row = r.rows().getFirst();
            // Prefer the "cnt" column, otherwise take the first column of the row.
            Object v = row.get("cnt");
            if (v == null && !row.asMap().isEmpty()) {
                v = row.asMap().values().iterator().next();
            }
            if (v instanceof Number n) {
                return n.longValue();
            }
            // A non-numeric string value makes Long.parseLong throw inside the mapping.
            return v == null ? 0L : Long.parseLong(String.valueOf(v));
        });
    }

    default Future<List<SqlRow>> queryRows(String sql, Object... params) {
        return rawQuery(sql, params).map(QueryResult::rows);
    }

    /**
     * Routed through rawUpdate, so a read-only implementation that rejects rawUpdate also rejects
     * this.
     */
    default Future<Integer> executeModifying(String sql, Object... params) {
        return rawUpdate(sql, params);
    }

    default Future<List<T>> runQueryList(Object... params) {
        ResolvedQuery resolved = QueryResolver.resolveCaller();
        // A mismatch throws synchronously instead of returning a failed future, so it surfaces at
        // the call site.
        if (resolved.modifying()) {
            throw new DataAccessException("runQueryList requires SELECT @Query (not @Modifying)");
        }
        return queryList(resolved.sql(), params);
    }

    default Future<Optional<T>> runQueryOne(Object... params) {
        ResolvedQuery resolved = QueryResolver.resolveCaller();
        if (resolved.modifying()) {
            throw new DataAccessException("runQueryOne requires SELECT @Query (not @Modifying)");
        }
        return queryOne(resolved.sql(), params);
    }

    default Future<Long> runQueryScalar(Object... params) {
        ResolvedQuery resolved = QueryResolver.resolveCaller();
        if (resolved.modifying()) {
            throw new DataAccessException("runQueryScalar requires SELECT @Query (not @Modifying)");
        }
        return queryScalar(resolved.sql(), params);
    }

    default Future<Integer> runModifying(Object... params) {
        ResolvedQuery resolved = QueryResolver.resolveCaller();
        if (!resolved.modifying()) {
            throw new DataAccessException("runModifying requires @Modifying on @Query method");
        }
        return executeModifying(resolved.sql(), params);
    }

    default Future<Long> runFunctionScalar(Object... params) {
        ResolvedRoutine routine = RoutineResolver.resolveCaller(RoutineSql.Kind.FUNCTION);
        // params.length is passed to RoutineSql.call as the argument count, together with the
        // resolved name and the tableValued flag.
        String sql = RoutineSql.call(
                routine.name(), RoutineSql.Kind.FUNCTION, params.length, dialect(), routine.tableValued());
        return queryScalar(sql, params);
    }

    default Future<List<T>> runFunctionList(Object... params) {
        ResolvedRoutine routine = RoutineResolver.resolveCaller(RoutineSql.Kind.FUNCTION);
        String sql = RoutineSql.call(
                routine.name(), RoutineSql.Kind.FUNCTION, params.length, dialect(), routine.tableValued());
        return queryList(sql, params);
    }

    default Future<List<SqlRow>> runFunctionRows(Object... params) {
        ResolvedRoutine routine = RoutineResolver.resolveCaller(RoutineSql.Kind.FUNCTION);
        String sql = RoutineSql.call(
                routine.name(), RoutineSql.Kind.FUNCTION, params.length, dialect(), routine.tableValued());
        return queryRows(sql, params);
    }

    default Future<Integer> runProcedure(Object... params) {
        ResolvedRoutine routine = RoutineResolver.resolveCaller(RoutineSql.Kind.PROCEDURE);
        // Procedures are called without the tableValued flag and run as updates, yielding
        // rawUpdate's count.
        String sql = RoutineSql.call(routine.name(), RoutineSql.Kind.PROCEDURE, params.length, dialect());
        return executeModifying(sql, params);
    }
}
