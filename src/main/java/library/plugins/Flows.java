/*
 * Finds the dominant crossing direction per region in SQL. For each trajectory and region they
 * intersect, the azimuth from start to end of the intersection is binned into N/E/S/W. Crossings
 * are counted per region and direction, and the top two ranks go into a temporary _comp table. The
 * final table keeps rank-1 directions whose lead over rank 2 reaches the tolerance. setGuiChannel
 * must be called before execute.
 */
package library.plugins;

import java.util.ArrayList;
import java.util.Hashtable;

import system.dbmanager.DBManager;
import system.language.Query;
import system.rabbit.Guichannel;

import utility.converters.Utils;

public class Flows implements GenericPlugin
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

		// TOLLERANCE is read through toString, so a missing value throws before any SQL runs.
		double toll = Double.valueOf(params.get("TOLLERANCE").toString());

		gch.progress(20);
		String qx = "Select rid, re, tid, degrees(ST_Azimuth(ST_StartPoint(ST_INTERSECTION(tr, re)), ST_EndPoint(ST_INTERSECTION(tr, re)))) as tt " +
		"FROM (" + q + ") dx , ("+reg+") tx " +
				"WHERE ST_INTERSECTS(tr,re)" +
				"GROUP BY rid, re, tid, tt";

		// Azimuth degrees are binned into four 90° sectors centred on the compass points. For
		// example, 320 gives N and 300 gives W.
		qx="Select rid, re, tid, CASE WHEN tt>=315 OR tt<45 THEN 'N' WHEN tt>=45 AND tt<135 THEN 'E' WHEN tt>=135 AND tt<225 THEN 'S' ELSE 'W' END as tt from ("+qx+") xa";

		qx="Select rid, re, tt, count(*) as num from ("+qx+") xdx GROUP BY rid, re, tt";

		// Ranks restart for each region geometry, and only the two largest counts per region are
		// kept.
		qx="Select * from (Select rid, re, tt, num, row_number() OVER (PARTITION BY re ORDER BY num DESC) as rank from ("+qx+") xxdxx) xr where rank<=2";

		db.execQuery("CREATE TABLE "+tableName+"_comp AS "+qx);
		

		gch.progress(80);
		// perc is (first − second)/first. For example, counts of 10 and 4 give 0.6. A region with
		// no rank-2 row joins to null, coalesces to 0 and gives 1.0.
		qx = "Select a.rid, a.re, a.tt, "
			+"(a.num::numeric-coalesce(b.num,0)::numeric)/a.num::numeric as perc from "+tableName+"_comp a LEFT JOIN "+tableName+"_comp b ON a.rid = b.rid AND b.rank=2 where "
			+"a.rank=1 AND (a.num::numeric-coalesce(b.num,0)::numeric)/a.num::numeric >= "+toll;
		
		db.execQuery("CREATE TABLE "+tableName+" AS "+qx);
		// The intermediate table is dropped only after the final table is created from it.
		db.execQuery("DROP TABLE "+tableName+"_comp");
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
	
	
	
	public void setGuiChannel(Guichannel gch)
	{
		this.gch = gch;
	}

}
