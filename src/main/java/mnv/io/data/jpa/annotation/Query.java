package mnv.io.data.jpa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Khai báo SQL thủ công cho method trong repository.
 *
 * <p>Dùng Query khi method name không đủ để mô tả truy vấn.
 *
 * <p>Ví dụ:
 * <pre>{@code
 * @Query("select * from news_notification where user_id = :userId order by created_at desc limit 50")
 * List<NewsNotification> findBootstrap(long userId);
 * }</pre>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Query {

	/**
	 * The SQL text is required. The example writes the named parameter :userId, which matches the
	 * method parameter userId.
	 */
	String value();
}
