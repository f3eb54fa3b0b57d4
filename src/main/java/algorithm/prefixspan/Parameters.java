/*
 * Global static maximum gap, unbounded by default; the demo sets it to 1.
 */
package algorithm.prefixspan;

public class Parameters {
    public static int maxGap = Integer.MAX_VALUE;
}
