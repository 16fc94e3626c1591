package mnv.io.data.jpa.metadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One {@link EntityMetadata} per class, built on first use and shared by every repository. */
public final class EntityMetadataRegistry {

    private static final Map<Class<?>, EntityMetadata<?>> CACHE = new ConcurrentHashMap<>();

    private EntityMetadataRegistry() {}

    /**
     * A class whose mapping is invalid throws each time and is never cached.
     */
    @SuppressWarnings("unchecked")
    public static <T> EntityMetadata<T> of(Class<T> entityClass) {
        return (EntityMetadata<T>) CACHE.computeIfAbsent(entityClass, EntityMetadata::new);
    }
}
