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
		if (res.size()>1){
			raiseError((DMQLException)res.get(1));
		}else{
			((Query)res.get(0)).close();
		}
		
		lastQuery = newParser.lastQuery;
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
		System.out.println(dmqlException.getErrorCode());
	}

	@Override
	public DBManager getDBManager() {
		return dbManager;
	}
}
