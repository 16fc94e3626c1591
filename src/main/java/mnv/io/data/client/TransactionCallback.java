/*
 * Work run inside DatabaseClient.withTransaction; its future decides commit or rollback.
 */
package mnv.io.data.client;

import io.vertx.core.Future;

@FunctionalInterface
public interface TransactionCallback<T> {

    Future<T> execute(SqlConnection connection);
}
