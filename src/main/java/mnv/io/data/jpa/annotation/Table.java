package mnv.io.data.jpa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Chỉ định tên table cho Entity.
 * 
 * <p>Sử dụng khi tên bảng khác với tên record hoặc cần specify schema.
 * 
 * <p>Ví dụ:
 * <pre>{@code
 * @Table(name = "news_items", schema = "public")
 * @Entity
 * public record NewsItem(...) {}
 * 
 * }</pre>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Table {
	/**
	 * Tên table.
	 * 
	 * @return tên bảng
	 */
	String name() default "";
	
	/**
	 * Schema của table (nếu cần).
	 * 
	 * @return tên schema
	 */
	String schema() default "";
}
