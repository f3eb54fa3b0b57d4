/*
 * The double-dispatch targets that each call's accept method invokes.
 */
package system.language;

import java.sql.SQLException;

/*
 * visitor interface
 * */
public interface OperatorVisitor {

	public Object visit( PluginCall call) throws SQLException;

	public Object visit( SQLCall sql) throws SQLException;
}
