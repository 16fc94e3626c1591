package mnv.io.data.jpa.query;

import mnv.io.data.sql.RoutineSql;

/** Routine name, kind and table-valued flag for runFunction* / runProcedure calls. */
public record ResolvedRoutine(String name, RoutineSql.Kind kind, boolean tableValued) {
}
