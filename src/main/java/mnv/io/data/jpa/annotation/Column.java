package mnv.io.data.jpa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Chỉ định column cho field của Entity.
 *
 * <p>Ví dụ:
 * <pre>{@code
 * @Column(name = "created_at", updatable = false)
 * LocalDateTime createdAt;
 * }</pre>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Column {

	/**
	 * Tên column; để trống thì dùng snake_case của tên field.
	 */
	String name() default "";

	/**
	 * Có đưa column vào câu INSERT hay không.
	 */
	boolean insertable() default true;

	/**
	 * Có đưa column vào câu UPDATE hay không.
	 */
	boolean updatable() default true;
}
