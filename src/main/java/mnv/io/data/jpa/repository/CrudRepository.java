/*
 * Declares the asynchronous create, read, update, delete, count and paging operations, each
 * returning a Vert.x Future, that EntityRepository carries out against the database.
 */
package mnv.io.data.jpa.repository;

import io.vertx.core.Future;

import java.util.List;
import java.util.Optional;

/**
 * Reactive CRUD contract implemented by {@link EntityRepository}.
 */
public interface CrudRepository<T, ID> {

    Future<T> save(T entity);

    Future<T> saveAndFlush(T entity);

    Future<T> flush(T entity);

    Future<Optional<T>> findById(ID id);

    Future<List<T>> findAll();

    Future<Boolean> deleteById(ID id);

    Future<Long> count();

    Future<Boolean> existsById(ID id);

    Future<Page<T>> findAll(PageRequest pageRequest);
}
