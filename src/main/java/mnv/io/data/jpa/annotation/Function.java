package mnv.io.data.jpa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Đánh dấu method repository là hàm gọi.
 *
 * @see Procedure
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Function {

	/**
	 * The function name is required, and tableValued stays false unless it is set explicitly.
	 */
	String value();

	boolean tableValued() default false;
}
