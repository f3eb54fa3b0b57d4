/*
 * Extends SimpleType with intersection operations that return ComplexType arrays.
 */
package library.shape_types;

public interface ComplexType extends SimpleType {
	public ComplexType[] st_Intersect(SimpleType simple);

	public ComplexType[] st_SimpleIntersect(SimpleType simple);

}
