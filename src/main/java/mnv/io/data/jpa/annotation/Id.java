package mnv.io.data.jpa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Đánh dấu field là primary key của Entity.
 *
 * <p>Mỗi Entity phải có một field được đánh dấu với {@code @Id}.
 *
 * <p>Ví dụ:
 * <pre>{@code
 * @Entity(name = "users")
 * public record User(
 *     @Id
 *     @GeneratedValue(strategy = GenerationType.IDENTITY)
 *     Long id,
 *     
 *     String username
 * ) {}
 * }</pre>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Id {
}
