package mnv.io.data.tx;

import java.lang.reflect.Method;

import mnv.io.annotation.Component;
import mnv.io.annotation.Repository;
import mnv.io.annotation.Service;
import mnv.io.data.exception.DataAccessException;
import mnv.io.data.jpa.annotation.Transaction;

/**
 * At {@link TransactionTemplate#run} / {@link TransactionTemplate#runAsync} start, walks the stack to
 * assert the call originated from a {@code @Transaction}-annotated method on a managed bean
 * ({@code @Service}, {@code @Repository}, or {@code @Component}), skipping transaction and
 * repository infrastructure frames as well as JDK frames.
 */
public final class TransactionResolver {

    /**
     * RETAIN_CLASS_REFERENCE is required, otherwise getDeclaringClass throws
     * UnsupportedOperationException.
     */
    private static final StackWalker WALKER =
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private TransactionResolver() {}

    /** Finds an @Transaction frame; throws {@link DataAccessException} if none is found. */
    public static void resolveCaller() {
        // The filter keeps the frames that are not infrastructure. With anyMatch, any qualifying
        // frame anywhere up the stack is enough, not only the direct caller.
        boolean found = WALKER.walk(
                s -> s.filter(TransactionResolver::isCallerFrame)
                        .anyMatch(TransactionResolver::isTransactionalMethod));
        if (!found) {
            throw new DataAccessException(
                    "@Transaction method not found — call TransactionTemplate.run() "
                            + "or runTransactional() from a @Service / @Repository method annotated with @Transaction");
        }
    }

    private static boolean isCallerFrame(StackWalker.StackFrame frame) {
        var className = frame.getClassName();
        // Prefix matching also skips nested and lambda classes such as EntityRepository$1.
        return !className.equals(TransactionResolver.class.getName())
                && !className.equals(TransactionTemplate.class.getName())
                && !className.equals(TransactionRunner.class.getName())
                && !className.equals("mnv.io.concurrent.Await")
                && !className.startsWith("mnv.io.data.jpa.repository.EntityRepository")
                && !className.startsWith("mnv.io.data.jpa.repository.EntityRepositorySql")
                && !className.startsWith("java.")
                && !className.startsWith("jdk.");
    }

    private static boolean isTransactionalMethod(StackWalker.StackFrame frame) {
        var clazz = frame.getDeclaringClass();
        if (!isTransactionalBean(clazz)) {
            return false;
        }
        return findTransactionalMethod(clazz, frame.getMethodName()) != null;
    }

    /**
     * Accepts any @Service, @Repository, or @Component — not just @Service.
     */
    private static boolean isTransactionalBean(Class<?> clazz) {
        return clazz.isAnnotationPresent(Service.class)
                || clazz.isAnnotationPresent(Repository.class)
                || clazz.isAnnotationPresent(Component.class);
    }

    /**
     * Superclasses are searched, not interfaces. The first declared method with that name and the
     * annotation wins. Returns null when none is found.
     */
    static Method findTransactionalMethod(Class<?> clazz, String methodName) {
        for (var type = clazz; type != null; type = type.getSuperclass()) {
            for (var method : type.getDeclaredMethods()) {
                if (method.getName().equals(methodName)
                        && method.isAnnotationPresent(Transaction.class)) {
                    return method;
                }
            }
        }
        return null;
    }
}
