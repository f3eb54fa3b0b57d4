/*
 * Counts, for each region, the trajectories whose geometry intersects it, and writes the counts as
 * a new destination table. setGuiChannel must be called before execute.
 */
package library.plugins;

import java.util.ArrayList;
import java.util.Hashtable;

import system.dbmanager.DBManager;
import system.language.Query;
import system.rabbit.Guichannel;

import utility.converters.Utils;

public class HeatMap implements GenericPlugin
{
	private String tableName;
	private DBManager db;
	private Hashtable<String,Object> params;
	private Guichannel gch;
	private Query query;
	
	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params = params;
		db = (DBManager) params.get("*DBMANAGER");
		tableName = (String) params.get("*DESTINATION");
		query = (Query)(params.get("*DATASOURCE"));
	}

	public void execute() throws Exception {
		gch.progress(10);
		String reg = Utils.generalizeQuery((String)params.get("REGIONS"), db, new String[]{"rid","re"},"xxreg");

		String q = Utils.generalizeQuery(query, new String[]{"tid","tr"},"tx");
		gch.progress(50);
		// A trajectory crossing several regions is counted once in each of them. Regions crossed
		// by no trajectory get no row.
		String qx = "SELECT rid, re, count(*) as num FROM ("+q+") dx , ("+reg+") tx " +
				"WHERE ST_INTERSECTS(tr, re) " +
				"GROUP BY rid, re";
		System.out.println(qx);
				
		db.execQuery("CREATE TABLE "+tableName+" AS "+qx);
	}

	public void storeResult() throws Exception {
	}
	
	public ArrayList<String> getParameters()
	{
		return null;
	}
	
	public ArrayList<String> getTablesResult()
	{
		return null;
	}



	@Override
	public void setGuiChannel(Guichannel gch) {
		this.gch = gch;
		
	}

}
