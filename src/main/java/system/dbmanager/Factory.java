package system.dbmanager;

import java.io.IOException;
import java.sql.SQLException;

/*
 * factory of the DBManagers (the connections are opened by createDBManager, not here)
 * */
public class Factory {

	private static Factory instance;

	public static Factory getInstance(){
		if (instance == null)
			instance = new Factory();
		return instance;
	}

	public DBManager createDBManager() throws SQLException, IOException {
		return new DBManager();
	}
}
