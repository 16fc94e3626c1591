/*
 * Builds the SQL text for calling a stored function or procedure with a given number of ?
 * placeholders. call rejects a blank name, trims it, builds the placeholder list and then
 * dispatches on Kind, so functions become SELECT expressions and procedures become CALL
 * statements. SQLite is rejected for both kinds.
 */
package mnv.io.data.sql;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import mnv.io.data.dialect.DbDialect;
import mnv.io.data.exception.DataAccessException;

/**
 * Dialect-specific SQL for stored functions and procedures.
 */
public final class RoutineSql {

    public enum Kind {
        FUNCTION,
        PROCEDURE
    }

    private RoutineSql() {}

    /**
     * Passes tableValued as false, so a PostgreSQL function is selected as a scalar expression.
     */
    public static String call(String name, Kind kind, int paramCount, DbDialect dialect) {
        return call(name, kind, paramCount, dialect, false);
    }

    /**
     * @param tableValued when true and dialect is PostgreSQL, emits {@code SELECT * FROM fn(?)}
     *                    for set-returning functions
     */
    public static String call(String name, Kind kind, int paramCount, DbDialect dialect, boolean tableValued) {
        // A null, empty or whitespace-only name fails before any SQL is built.
        if (name == null || name.isBlank()) {
            throw new DataAccessException("Routine name is required");
        }
        var routine = name.trim();
        var args = placeholders(paramCount);
        return switch (kind) {
            case FUNCTION -> functionCall(routine, args, dialect, tableValued);
            case PROCEDURE -> procedureCall(routine, args, dialect);
        };
    }

    private static String functionCall(String name, String args, DbDialect dialect, boolean tableValued) {
        if (dialect == DbDialect.SQLITE) {
            throw new DataAccessException("SQLite does not support stored functions/procedures via RoutineSql");
        }
        // Only PostgreSQL honours tableValued, and every other accepted dialect ignores the flag.
        if (dialect == DbDialect.POSTGRESQL && tableValued) {
            return "SELECT * FROM " + name + "(" + args + ")";
        }
        // For example, name calc with 2 params gives SELECT calc(?, ?).
        return "SELECT " + name + "(" + args + ")";
    }

    private static String procedureCall(String name, String args, DbDialect dialect) {
        if (dialect == DbDialect.SQLITE) {
            throw new DataAccessException("SQLite does not support stored procedures via RoutineSql");
        }
        // All supported dialects except SQLite use the same CALL proc(...) syntax
        return "CALL " + name + "(" + args + ")";
    }

    /**
     * A zero or negative count gives an empty string, so a procedure p with 0 params becomes CALL
     * p().
     */
    private static String placeholders(int count) {
        return IntStream.range(0, count)
                .mapToObj(i -> "?")
                .collect(Collectors.joining(", "));
    }
}
