/*
 * The base for executable calls, which are dispatched through a visitor and carry per-statement
 * ignoreError and append flags.
 */
package system.language;

import java.sql.SQLException;

public abstract class AbstractOperator extends AbstractCall{

	public abstract Object accept(OperatorVisitor v) throws SQLException;

	public boolean ignoreError=false;

	public boolean append=false;
	
}
