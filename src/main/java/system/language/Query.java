/*
 * Pairs a query text with its open ResultSet so the rows can be re-read or released. getFirstLine
 * wraps the text in a one-row SELECT using Static.limit and advances to that row. renew frees the
 * current connection and runs the text again. close frees the connection.
 */
package system.language;

import java.sql.ResultSet;
import java.sql.SQLException;

import system.dbmanager.ConnectionManager;
import system.dbmanager.DBManager;
import system.dbmanager.Static;

/*
 * wrapper class for a ResultSet
 * */
public class Query {

	public ResultSet res = null;
	public String query;
	
	public Query(){		
	}

	public Query (String text, ResultSet res) {		
		this.query = text;
		this.res = res;
	}
	public ResultSet getFirstLine(DBManager dbManager) throws SQLException {

		Query temp = null;

		try {
			temp = dbManager.execQuery("SELECT * FROM (" + this.query + ") t " + Static.limit + " 1");
			temp.res.next();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}

		return temp.res;
	}
	
	public void renew(DBManager dbManager) throws SQLException {
		// The old connection is freed before the new execution, so if that execution throws, res
		// still points at the freed result.
		ConnectionManager.freeConnection(this.res);
		Query temp = null;

		try {
			temp = dbManager.execQuery(this.query);

		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}

		res = temp.res;
	}

	public void close() {
		ConnectionManager.freeConnection(res);

	}

}
