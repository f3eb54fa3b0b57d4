/*
 * Marker interface with no members, the type models entail.
 */
package library.shape_types;

public interface Data {
}
