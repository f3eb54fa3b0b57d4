/*
 * Holds the constant TO_RESET, set to 1, and nothing else.
 */
package library.shape_types;

public class Optimization {

	public static final Integer TO_RESET = 1;

}
