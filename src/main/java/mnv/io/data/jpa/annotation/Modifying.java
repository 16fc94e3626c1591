package mnv.io.data.jpa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Đánh dấu method ghi dữ liệu trong repository.
 *
 * <p>Không dùng cho method SELECT thuần trả về danh sách/object.
 *
 * <p>Ví dụ:
 * <pre>{@code
 * @Modifying
 * BuiltQuery deleteByExpiredAtBefore(Instant cutoff);
 * }</pre>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Modifying {
}
