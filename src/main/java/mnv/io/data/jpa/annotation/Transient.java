package mnv.io.data.jpa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Đánh dấu field KHÔNG được lưu vào database.
 * 
 * <p>Field với annotation này sẽ bị bỏ qua khi persist/update.
 * 
 * <p>Ví dụ:
 * <pre>{@code
 * @Entity
 * public record User(
 *     @Id Long id,
 *     String username,
 *     @Transient String temporaryData  // Không lưu vào DB
 * ) {}
 * }</pre>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Transient {
}
