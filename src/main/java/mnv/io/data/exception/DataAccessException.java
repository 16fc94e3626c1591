package mnv.io.data.exception;

/**
 * Failure of a data-access call: SQL errors, mapping errors, or an unavailable database.
 */
public class DataAccessException extends RuntimeException {

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
