/*
 * Runs query text through a new Parser bound to the stored DBManager and this controller. The
 * parser returns a list whose first element is the Query and whose optional second element is a
 * DMQLException. raiseError prints that error and throws only for the TO_VISUALIZE type.
 */
package system.controller;

import java.util.ArrayList;

import system.dbmanager.DBManager;
import system.language.DMQLException;
import system.language.Parser;
import system.language.Query;

public class ControllerImpl implements Controller {
	private DBManager dbManager;
	private String lastQuery ="";
	public ControllerImpl() {
	}

	@Override
	public Query executeCommand(String text) {
		
		Parser newParser = new Parser(dbManager,this);
		ArrayList<Object> res = (ArrayList<Object>)newParser.execute(text);
		lastQuery = newParser.lastQuery;
		// executeCommand closes the query before returning it, while executeDirect returns the
		// list with the query left as the parser produced it.
		if (res.get(0) != null) ((Query)res.get(0)).close();
		if (res.size()>1){
			raiseError((DMQLException)res.get(1));
		}
		return (Query)res.get(0);
	}

	@Override
	public void setDBManager(DBManager dbManager) {
		this.dbManager = dbManager;
	}

	@Override
	public String getLastQuery() {
		return lastQuery;
	}

	@Override
	public ArrayList<Object> executeDirect(String text) {
		Parser newParser = new Parser(dbManager,this);
		ArrayList<Object> res = (ArrayList<Object>)newParser.execute(text);
		if (res.size()>1){
			raiseError((DMQLException)res.get(1));
		}
		return res;
	}

	@Override
	public void raiseError(DMQLException dmqlException) {
		System.out.println(dmqlException.getMessage());
		// Other error types are only printed, so the caller still gets the result.
		if (dmqlException.type == DMQLException.TO_VISUALIZE) throw new IllegalStateException(dmqlException.getMessage(), dmqlException);
	}

	@Override
	public DBManager getDBManager() {
		return dbManager;
	}
}
