/*
 * Executes a parsed call. SQL calls go straight to the database manager. For a plugin call, a
 * plugin is created from the operator name and given the call's sources and context through its
 * parameter table; it then runs and stores its result, and that result table is read back. The
 * read-back goes through the given Parser, so it takes the same path as user statements.
 */
package system.language;

import java.sql.SQLException;
import java.util.Hashtable;

import library.plugins.GenericPlugin;
import library.plugins.PluginFactory;

import org.apache.log4j.Logger;

import system.controller.Controller;
import system.dbmanager.DBManager;
import system.rabbit.Guichannel;

/*
 * class to execute an operator request
 * */
public class DMQLVisitor implements OperatorVisitor {

	private static Logger log = Logger.getLogger(DMQLVisitor.class);
	DBManager db = null;
	Controller c = null;
	Parser parser = null;

	public DMQLVisitor(DBManager db, Controller c,Parser parser){
		this.db = db;
		this.c=c;
		this.parser = parser;
	}

	public Object visit( PluginCall call) throws SQLException {

		PluginFactory factory = new PluginFactory();
		GenericPlugin plugin;

		try {
			plugin = factory.createPluginInstance(call.operatorName);
			if (plugin == null) throw new Exception("Unknown operator "+call.operatorName);


			Hashtable<String,Object> params =  call.otherParams;			
			// params is the call's own otherParams table, so these keys are added to it. Source 0
			// is stored under *DATASOURCE and later ones under *DATASOURCE_1, *DATASOURCE_2 and so
			// on; with three sources, *SOURCES is 3.
			params.put("*DATASOURCE", call.data.getQuery(0));

			for (int i=1;i<call.data.sourcesSize();i++)
				params.put(("*DATASOURCE_") + i, call.data.getQuery(i));

			params.put("*SOURCES", call.data.sourcesSize());
			params.put("*CALL", call);
			params.put("*DESTINATION", call.tableName);
			params.put("*DBMANAGER", db);
			params.put("*CONTROLLER", c);
			plugin.setParams(params);
			plugin.setGuiChannel(Guichannel.current.get());

			plugin.execute();
			plugin.storeResult();

			db.setComment(call.tableName, call.query);


		}catch ( Exception e) {
			log.error("Error while executing the query"+call, e);
			// Sources are closed on both the failure path and the success path.
			call.data.closeSource();
			throw new SQLException("Error executing the query: "+e, "DMQL", e);
		}
		call.data.closeSource();
		String query = "Select * from "+call.tableName+" order by 1";
		Object[] res = parser.execute(query).toArray();
		// Parser.execute places a DMQLException after the last result when any statement failed,
		// so a second element means reading the result table failed.
		if (res.length > 1) throw new SQLException(((SQLException) res[1]).getMessage(), "DMQL");
		return res[0];

	}

	public Object visit( SQLCall sql) throws SQLException {
		return db.execQuery(sql.query);

	}

	/**
	 * Dispatches on the runtime type; any other subclass yields null.
	 */
	public Object visit(AbstractOperator call) throws Exception {
		Object o = null;
		if (call instanceof PluginCall)
			o = this.visit( (PluginCall)call);
		if (call instanceof SQLCall)
			o = this.visit( (SQLCall)call);
		return o;
	}


}
