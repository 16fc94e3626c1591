/*
 * Declares the read-only subset of the CRUD operations, plus flush for reloading an entity, that
 * ViewRepository exposes for @View mappings.
 */
package mnv.io.data.jpa.repository;

import io.vertx.core.Future;

import java.util.List;
import java.util.Optional;

/** Read-only repository contract for {@code @View} mappings. */
public interface ReadRepository<T, ID> {

    Future<Optional<T>> findById(ID id);

    Future<List<T>> findAll();

    Future<Long> count();

    Future<Boolean> existsById(ID id);

    Future<Page<T>> findAll(PageRequest pageRequest);

    Future<T> flush(T entity);
}
