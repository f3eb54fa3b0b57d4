/*
 * An SQLException with a type code; Parser uses TO_VISUALIZE when a failure was not flagged
 * ignorable, and TO_IGNORE_VISUALIZE otherwise.
 */
package system.language;

import java.sql.SQLException;

public class DMQLException extends SQLException {

	public int type;
	public static int TO_VISUALIZE = 1;
	public static int TO_IGNORE_VISUALIZE = 2;

	public DMQLException(String m, int type){
		super( m);		
		this.type = type;
	}
}
