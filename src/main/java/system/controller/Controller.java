/*
 * Declares the contract for running query text, holding a DBManager, reporting the last query text
 * and surfacing DMQLException errors.
 */
package system.controller;

import java.util.ArrayList;

import system.dbmanager.DBManager;
import system.language.DMQLException;
import system.language.Query;

public interface Controller {
	public Query executeCommand(String command);
	public ArrayList<Object> executeDirect(String command);
	public void setDBManager(DBManager db);
	public DBManager getDBManager();
	public String getLastQuery();
	void raiseError(DMQLException dmqlException);
}
