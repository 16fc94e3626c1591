/*
 * Resolves which database function or stored procedure a repository method stands for. It uses the
 * same stack walk as the query resolver but also skips ViewRepository frames. The first remaining
 * frame's method must carry exactly one non-blank @Function or @Procedure, and its kind must match
 * what the caller asked for. The result holds the trimmed routine name, the kind and, for
 * functions only, the table-valued flag. Every failure is a DataAccessException whose message
 * starts with runFunction* or runProcedure, according to the expected kind.
 */
package mnv.io.data.jpa.query;

import java.lang.reflect.Method;

import mnv.io.data.exception.DataAccessException;
import mnv.io.data.jpa.annotation.Function;
import mnv.io.data.jpa.annotation.Procedure;
import mnv.io.data.sql.RoutineSql;

/** Resolves @Function / @Procedure routine names from the repository method that invoked runFunction* / runProcedure. */
public final class RoutineResolver {

    /**
     * Class references are retained so that resolveFrame can call getDeclaringClass.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private RoutineResolver() {
    }

    public static ResolvedRoutine resolveCaller(RoutineSql.Kind expected) {
        return WALKER.walk(stream -> stream
                .filter(RoutineResolver::isRepositoryFrame)
                .findFirst()
                .map(frame -> resolveFrame(frame, expected))
                .orElseThrow(() -> routineError(expected, "must be called from a @Repository method")));
    }

    private static boolean isRepositoryFrame(StackWalker.StackFrame frame) {
        var className = frame.getClassName();
        // The ViewRepository prefix is skipped here too, so routine helpers in either base
        // repository are passed over on the way to the calling method.
        return !className.equals(RoutineResolver.class.getName())
                && !className.startsWith("mnv.io.data.jpa.repository.EntityRepository")
                && !className.startsWith("mnv.io.data.jpa.repository.ViewRepository")
                && !className.startsWith("java.")
                && !className.startsWith("jdk.");
    }

    private static ResolvedRoutine resolveFrame(StackWalker.StackFrame frame, RoutineSql.Kind expected) {
        var clazz = frame.getDeclaringClass();
        var methodName = frame.getMethodName();
        var methodType = frame.getMethodType();
        // Erased parameter types from the frame pick the exact overload that is running.
        var method = findMethod(clazz, methodName, methodType.parameterArray());

        var function = method.getAnnotation(Function.class);
        var procedure = method.getAnnotation(Procedure.class);
        // A blank value counts as no annotation, so an empty @Function("") together with a valid
        // @Procedure still resolves as a procedure.
        var hasFunction = function != null && !function.value().isBlank();
        var hasProcedure = procedure != null && !procedure.value().isBlank();

        // This fails when both annotations are present or both absent, before the kind is checked,
        // so one method cannot serve as both a function and a procedure.
        if (hasFunction == hasProcedure) {
            throw routineError(expected, "requires exactly one of @Function or @Procedure on "
                    + clazz.getSimpleName() + "." + methodName + "()");
        }

        // Any expected kind other than FUNCTION is handled as a procedure request.
        if (expected == RoutineSql.Kind.FUNCTION) {
            if (!hasFunction) {
                throw routineError(expected, "requires @Function on "
                        + clazz.getSimpleName() + "." + methodName + "()");
            }
            return new ResolvedRoutine(function.value().trim(), RoutineSql.Kind.FUNCTION, function.tableValued());
        }

        if (!hasProcedure) {
            throw routineError(expected, "requires @Procedure on "
                    + clazz.getSimpleName() + "." + methodName + "()");
        }
        // Procedures are always resolved with tableValued false, because only @Function carries
        // that flag.
        return new ResolvedRoutine(procedure.value().trim(), RoutineSql.Kind.PROCEDURE, false);
    }

    private static Method findMethod(Class<?> clazz, String name, Class<?>[] paramTypes) {
        Class<?> c = clazz;
        while (c != null) {
            try {
                // Climbs the superclasses because getDeclaredMethod ignores inherited methods.
                // Interfaces are not searched.
                return c.getDeclaredMethod(name, paramTypes);
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            }
        }
        throw new DataAccessException("Method not found for routine: " + clazz.getSimpleName() + "." + name);
    }

    private static DataAccessException routineError(RoutineSql.Kind kind, String detail) {
        // The prefix names the entry point the caller used, chosen from the expected kind rather
        // than from the annotation found.
        var prefix = kind == RoutineSql.Kind.FUNCTION ? "runFunction*" : "runProcedure";
        return new DataAccessException(prefix + " " + detail);
    }
}
