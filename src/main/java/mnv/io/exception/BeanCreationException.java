package mnv.io.exception;

/**
 * Thrown when a bean or its configuration cannot be created.
 */
public class BeanCreationException extends RuntimeException {

    public BeanCreationException(String message) {
        super(message);
    }

    public BeanCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
