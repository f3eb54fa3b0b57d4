/*
 * A directive is META_START followed by a keyword, and LOOP_PLACEHOLDER marks where loop values
 * go.
 */
package system.dbmanager;

public class StaticMeta {
	public static final String META_START = "#";
	public static final String IGNORE_ERROR ="IGNORE_EXECUTION_ERROR";
	public static final String APPEND ="APPEND";
	public static final String LOOP = "LOOP ON";
	public static final String REMOTE="REMOTE";
	public static final String LOOP_PLACEHOLDER = "#1";
}
