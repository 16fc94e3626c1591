package mnv.io.data.jpa.annotation;

/**
 * Chiến lược sinh giá trị khóa chính.
 */
public enum GenerationType {

	IDENTITY, AUTO

}
