package mnv.io.data.jpa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Đánh dấu record là bảng database với tên và metadata.
 * 
 * <p>Entity là record được map tới một table trong database.
 * Mỗi field của record sẽ được map tới một column.
 * 
 * <p>Ví dụ:
 * <pre>{@code
 * @Entity(name = "users")
 * public record User(
 *     @Id
 *     @GeneratedValue(strategy = GenerationType.IDENTITY)
 *     Long id,
 *     
 *     String username,
 *     String email
 * ) {}
 * }</pre>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Entity {
    /**
     * Tên table trong database.
     * 
     * @return tên bảng
     */
    String name() default "";
}
