/*
 * Selects whether an enum field is stored by name or ordinal.
 */
package mnv.io.data.jpa.annotation;

public enum EnumType {
	STRING, ORDINAL
}
