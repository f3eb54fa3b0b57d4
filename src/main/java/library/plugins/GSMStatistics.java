/*
 * Computes one statistic over records exposed as uid, cellid, t and duration. The TYPE parameter
 * selects which grouped count query is built, and its result becomes the destination table.
 * setGuiChannel must be called before execute.
 */
package library.plugins;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

import system.dbmanager.DBManager;
import system.language.Query;
import system.rabbit.Guichannel;

import utility.converters.Utils;

public class GSMStatistics implements GenericPlugin
{
	private ArrayList<Object[]> result = new ArrayList<Object[]>();
	private Object[] rm = new Object[6]; 
	private String tableName;
	private DBManager db;
	private Hashtable<String,Object> params;
	private ResultSet data;
	private Guichannel gch;
	private Query query;
	
	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params = params;
		db = (DBManager) params.get("*DBMANAGER");
		tableName = (String) params.get("*DESTINATION");
		data = ((Query)(params.get("*DATASOURCE"))).res;
		query = (Query)(params.get("*DATASOURCE"));
	}

	public void execute() throws Exception {
		gch.progress(10);
		String q = Utils.generalizeQuery(this.query, new String[] {"uid","cellid","t","duration"},"tx");
		gch.progress(50);
		//work out the type of query
		String type = (String)params.get("TYPE");
		String query = "";

		if (type.compareTo("DISTRIBUTION_OF_CALLS")==0)
			query = "Select calls, count(*) as num from (Select uid, count(*) as calls from ("+q+") xxx group by uid) yyy group by calls";

		if (type.compareTo("DISTRIBUTION_OF_DURATIONS")==0)
			query = "Select duration, count(*) from ("+q+") xxx group by duration";
		if (type.compareTo("TEMPORAL_DISTRIBUTION_HOUR")==0)
			query = "Select EXTRACT(HOUR FROM t) as hour, count(*) from ("+q+") xxx group by EXTRACT(HOUR FROM t)";
		if (type.compareTo("TEMPORAL_DISTRIBUTION_DOW")==0)
			query = "Select EXTRACT(DOW FROM t) as week, count(*) from ("+q+") xxx group by EXTRACT(DOW FROM t)";
		if (type.compareTo("TEMPORAL_DISTRIBUTION_DOY")==0)
			query = "Select EXTRACT(DOY FROM t) as day, count(*) from ("+q+") xxx group by EXTRACT(DOY FROM t)";
		// PERIODS is SQL whose rows have an id and an object with timepoint and duration. A record
		// counts for a period when the two intervals overlap in epoch seconds. For example, a
		// record at 100 lasting 30 overlaps a period starting at 120, because 130 ≥ 120 and 100 ≤
		// 120 + its duration.
		if (type.compareTo("TEMPORAL_DISTRIBUTION_PERIODS")==0){
			String periods = (String)params.get("PERIODS");
			query = "Select p.id, count(*) from ("+q+") s, ("+periods+") p WHERE " +
			"("+
			"extract(epoch from s.t)+s.duration"+ " >= " + "extract(epoch from (p.object).timepoint)"+
			"AND "+
			"extract(epoch from s.t)"+ " <= " + "extract(epoch from (p.object).timepoint)+(p.object).duration"+
			") "+
			"group by p.id";
		}

		System.out.println(query);
		db.execQuery("CREATE TABLE "+tableName+" AS "+query);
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
