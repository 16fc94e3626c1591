/*
 * Finds the SQL for a query call by walking the current thread's stack. The first frame outside
 * this resolver, the EntityRepository classes and the JDK is treated as the repository method. The
 * resolver reads that method's @Query text and checks whether @Modifying marks it as a write. It
 * therefore only works when the annotated method sits directly in the call chain.
 */
package mnv.io.data.jpa.query;

import java.lang.reflect.Method;

import mnv.io.data.exception.DataAccessException;
import mnv.io.data.jpa.annotation.Modifying;
import mnv.io.data.jpa.annotation.Query;

/** Resolves @Query SQL from the repository method that invoked runQuery*. */
public final class QueryResolver {

    /**
     * RETAIN_CLASS_REFERENCE is required for getDeclaringClass in resolveFrame; without it that
     * call throws UnsupportedOperationException.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private QueryResolver() {
    }

    public static ResolvedQuery resolveCaller() {
        return WALKER.walk(stream -> stream
                .filter(QueryResolver::isRepositoryFrame)
                .findFirst()
                .map(QueryResolver::resolveFrame)
                .orElseThrow(() -> new DataAccessException(
                        "runQuery* must be called from a @Repository method annotated with @Query")));
    }

    private static boolean isRepositoryFrame(StackWalker.StackFrame frame) {
        var className = frame.getClassName();
        // Prefix matching also skips nested and synthetic classes whose names start with the
        // EntityRepository name, so the base repository's own helpers are passed over.
        return !className.equals(QueryResolver.class.getName())
                && !className.startsWith("mnv.io.data.jpa.repository.EntityRepository")
                && !className.startsWith("java.")
                && !className.startsWith("jdk.");
    }

    private static ResolvedQuery resolveFrame(StackWalker.StackFrame frame) {
        var clazz = frame.getDeclaringClass();
        var methodName = frame.getMethodName();
        var methodType = frame.getMethodType();
        // Uses the frame's erased parameter types, so overloads with the same name resolve to the
        // exact method that is running.
        var method = findMethod(clazz, methodName, methodType.parameterArray());
        var query = method.getAnnotation(Query.class);
        if (query == null || query.value().isBlank()) {
            throw new DataAccessException("Missing @Query on " + clazz.getSimpleName() + "." + methodName + "()");
        }
        var modifying = method.isAnnotationPresent(Modifying.class);
        return new ResolvedQuery(query.value().trim(), modifying);
    }

    private static Method findMethod(Class<?> clazz, String name, Class<?>[] paramTypes) {
        Class<?> c = clazz;
        while (c != null) {
            try {
                // getDeclaredMethod finds private methods but not inherited ones, so the loop
                // climbs the superclass chain. Interfaces are not searched.
                return c.getDeclaredMethod(name, paramTypes);
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            }
        }
        throw new DataAccessException("Method not found for @Query: " + clazz.getSimpleName() + "." + name);
    }
}
