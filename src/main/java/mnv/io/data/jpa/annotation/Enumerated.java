package mnv.io.data.jpa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Chỉ định cách lưu field kiểu enum.
 *
 * <p>Mặc định dùng {@link EnumType#STRING}.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Enumerated {

    EnumType value() default EnumType.STRING;
}
