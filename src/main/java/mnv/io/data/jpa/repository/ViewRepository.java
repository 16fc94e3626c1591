/*
 * Restricts EntityRepository to read-only mappings. The constructor rejects any class whose
 * metadata is not read-only, and rawUpdate always fails, which also blocks executeModifying,
 * runModifying and runProcedure.
 */
package mnv.io.data.jpa.repository;

import io.vertx.core.Future;

import mnv.io.data.client.DatabaseClient;
import mnv.io.data.exception.DataAccessException;

/**
 * Repository for {@code @View} entities — read-only CRUD + {@code @Query} SELECT only.
 */
public abstract class ViewRepository<T, ID> extends EntityRepository<T, ID>
        implements ReadRepository<T, ID> {

    protected ViewRepository(DatabaseClient db, Class<T> viewClass) {
        super(db, viewClass);
        // Checked after the superclass constructor, because the metadata is only resolved there.
        if (!metadata().readOnly()) {
            throw new DataAccessException("ViewRepository requires @View on " + viewClass.getName());
        }
    }

    @Override
    public Future<Integer> rawUpdate(String sql, Object... params) {
        return Future.failedFuture(readOnlyError());
    }

    private static DataAccessException readOnlyError() {
        return new DataAccessException("execute modifying SQL on @View mapping is not supported");
    }
}
