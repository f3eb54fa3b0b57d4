/*
 * Builds an origin–destination count table with a single SQL statement. Trajectories come from the
 * data source query. Origin regions come from FROM_REGIONS and destination regions from
 * TO_REGIONS. Each trajectory is counted under the region pair that contains its start point and
 * its end point.
 */
package library.plugins;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

import system.dbmanager.DBManager;
import system.language.Query;
import system.rabbit.Guichannel;

import utility.converters.Utils;

public class ODMatrix implements GenericPlugin {

	private String tableName;
	private DBManager db;
	private Hashtable<String, Object> params;
	private ResultSet data;
	private Guichannel gch;
	private Query query;

	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception{
		this.params=params;
		this.db=(DBManager) params.get("*DBMANAGER");
		this.tableName=(String) params.get("*DESTINATION");
		// Keeps both the query object and its result set; execute rebuilds SQL from the query.
		this.data=((Query)params.get("*DATASOURCE")).res;
		this.query=((Query)params.get("*DATASOURCE"));
	}

	@Override
	public void execute() throws Exception {
		// gch is set only by setGuiChannel, so that call must come before execute.
		gch.progress(10);
		// Each source is rewritten with fixed column aliases so the join below can refer to
		// frid/frre, toid/tore and tr.
		String qfrom = Utils.generalizeQuery((String)params.get("FROM_REGIONS"), db, new String[]{"frid","frre"},"fx");
		String qto = Utils.generalizeQuery((String)params.get("TO_REGIONS"),db,  new String[]{"toid","tore"},"tx");
		String q = Utils.generalizeQuery(query,  new String[]{"tid","tr"},"tx");
		gch.progress(50);
		String qx =	"SELECT frid, frre, toid, tore, count(*) as num FROM ("+q+") dx , ("+qfrom+") fx, ("+qto+") tx "+
					"WHERE ST_WITHIN(ST_StartPoint(tr), frre) AND ST_WITHIN(ST_EndPoint(tr),tore) " +
					"GROUP BY frid, frre, toid, tore";
		System.out.println(qx);
		// The destination table is created directly from the query result, so it must not already
		// exist.
		db.execQuery("CREATE TABLE "+this.tableName+" AS "+qx);
		
	}

	@Override
	public void storeResult() throws Exception {
	}

	@Override
	public void setGuiChannel(Guichannel gch) {
		this.gch=gch;
	}

	@Override
	public ArrayList<String> getParameters() {
		return null;
	}

	@Override
	public ArrayList<String> getTablesResult() {
		return null;
	}
}
