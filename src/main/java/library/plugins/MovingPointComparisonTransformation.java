/*
 * Computes a distance between pairs of moving-point trajectories and writes one (id1, id2,
 * distance) row per pair into the destination table. execute picks the mode by counting the call's
 * sources. With one source, each row already holds both trajectories. With two sources, every row
 * of source 0 is paired with every row of source 1. Both modes parse METHOD into the shared
 * distance meter and flush rows to the database in batches.
 */
package library.plugins;

import it.unipi.di.sax.optics.DistanceMeter;

import java.util.ArrayList;
import java.util.Hashtable;

import library.distance_functions.DistanceFunctionFactory;
import library.distance_functions.Trajectory;
import library.types.Moving_point;

import org.apache.log4j.Logger;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.PluginCall;
import system.language.Query;
import system.rabbit.Guichannel;

public class MovingPointComparisonTransformation implements GenericPlugin{

	private static Logger log = Logger.getLogger(MovingPointComparisonTransformation.class);

	protected double beta = 1;
	private String distanceMethod;
	/**
	 * Distance meter built from the METHOD parameter at the start of each mode; singleTable and
	 * multiTable both overwrite it.
	 */
	private DistanceMeter<Trajectory> dm;
	
	private PluginCall call;
	private String tableName;
	private Hashtable<String, Object> params;
	private DBManager db;

	@Override
	public void execute() throws Exception {
		
		// One source means each row holds a pair; any other count goes to the cross-product mode,
		// which reads sources 0 and 1.
		if(call.data.sourcesSize()==1)
			singleTable(call,db);		
		else
			multiTable(call,db);
		
	}

	/**
	 * Expects each row of source 0 to hold the first id in column 1, its moving point from column
	 * 2, the second id in column 3 and its moving point from column 4, giving one distance per
	 * row.
	 */
	public void singleTable(PluginCall call, DBManager db) throws Exception {
		if(call.otherParams.containsKey("METHOD")){
			distanceMethod = call.otherParams.get("METHOD").toString().trim();
			dm = DistanceFunctionFactory.getMethod(distanceMethod, 0);

			// The output table is created before any row is computed, so a missing METHOD throws
			// before the table exists.
			db.initStore(call.tableName, "(id1 "+Static.text+", " +
					"id2 "+Static.text+", " +
					"distance "+Static.numeric+")");

			ArrayList<Object[]> results = new ArrayList<Object[]>();

			Query t = db.execQuery("Select count(*) from ("+call.data.getInnerQuery(0)+") c");
			t.res.next();
			t.res.getDouble(1);
			t.close();

			double count = 0;
			while(call.data.next(0)){
				count++;
				Object[] r = new Object[3];

				String cid1 = call.data.getString(0,1);
				// Ids are stored as quoted SQL literals, not raw strings.
				r[0] = quoteLiteral(cid1);
				Moving_point c1 = (Moving_point) Moving_point.getInstance().buildUp(call.data.getResultSet(0), 2);

				String cid2 = call.data.getString(0,3);
				r[1] = quoteLiteral(cid2);
				Moving_point c2 = (Moving_point) Moving_point.getInstance().buildUp(call.data.getResultSet(0), 4);

				Trajectory tr1 = new Trajectory(cid1,c1);
				Trajectory tr2 = new Trajectory(cid2,c2);

				double distance = dm.distance(tr1,tr2);
				r[2] = distance;
				results.add(r);

				// A batch is written only after it exceeds COMMIT_SIZE, so each full batch holds
				// COMMIT_SIZE + 1 rows before the list is replaced.
				if(results.size() > Static.COMMIT_SIZE){
					db.setNewBuffer(results.toArray());
					db.storeData(call.tableName);
					results = new ArrayList<Object[]>();
					System.gc();
				}
			}
			// Rows left over after the last full batch are written here, even when the list is
			// empty.
			db.setNewBuffer(results.toArray());
			db.storeData(call.tableName);
			call.data.closeSource();
		}
		else
			throw new Exception("The parameter METHOD is missing");
	}
	
	/**
	 * Compares every row of the first source with every row of the second,
	 * re-running the second source's query for each row of the first.
	 */
	public void multiTable(PluginCall call, DBManager db) throws Exception {
		if(call.otherParams.containsKey("METHOD")){
			distanceMethod = call.otherParams.get("METHOD").toString().trim();
			dm = DistanceFunctionFactory.getMethod(distanceMethod, 0);

			db.initStore(call.tableName, "(id1 "+Static.text+", " +
					"id2 "+Static.text+", " +
					"distance "+Static.numeric+")");

			ArrayList<Object[]> results = new ArrayList<Object[]>();

			Query t = db.execQuery("Select count(*) from ("+call.data.getInnerQuery(0)+") c");
			t.res.next();
			// Total number of pairs is the product of the two row counts, e.g. 30 rows by 40 rows
			// gives 1200 comparisons.
			double total = t.res.getDouble(1);
			t.close();

			t = db.execQuery("Select count(*) from ("+call.data.getInnerQuery(1)+") c");
			t.res.next();
			total *= t.res.getDouble(1);
			t.close();

			double d;

			double initialTime = System.currentTimeMillis()/1000.0;
			double count = 0;
			while(call.data.next(0)){
				String cid1 = call.data.getString(0,1);
				Moving_point c1 = (Moving_point) Moving_point.getInstance().buildUp(call.data.getResultSet(0), 2);
				Trajectory tr1 = new Trajectory(cid1,c1);
				while(call.data.next(1)){
					if(count%10000==0){
						d = (System.currentTimeMillis()/1000.0-initialTime)/count/3600;
					}
					count++;
					Object[] r = new Object[3];

					// In source 1 the id is in column 1 and the moving point is read from column
					// 2, unlike the four-column layout of single-source rows.
					String cid2 = call.data.getString(1,1);
					r[0] = quoteLiteral(cid1);
					r[1] = quoteLiteral(cid2);
					Moving_point c2 = (Moving_point) Moving_point.getInstance().buildUp(call.data.getResultSet(1), 2);
					Trajectory tr2 = new Trajectory(cid2,c2);

					double distance = dm.distance(tr1,tr2);
					r[2] = distance;
					results.add(r);

					if(results.size() > Static.COMMIT_SIZE){
						db.setNewBuffer(results.toArray());
						db.storeData(call.tableName);
						results = new ArrayList<Object[]>();
						System.gc();
					}
				}
				// Source 1's cursor is exhausted after the inner loop, so its query is re-run to
				// let the next row of source 0 iterate it again.
				call.data.getQuery(1).renew(db);
			}
			call.data.closeSource(0);
			call.data.closeSource(1);
			db.setNewBuffer(results.toArray());
			db.storeData(call.tableName);
			call.data.closeSource();
		}
		else
			throw new Exception("The parameter METHOD is missing");
	}	

	/**
	 * Wraps the value in single quotes and doubles embedded quotes, e.g. O'Hare becomes 'O''Hare';
	 * a null becomes the text null inside quotes.
	 */
	private static String quoteLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	@Override
	public void storeResult() throws Exception {

	}

	@Override
	public ArrayList<String> getParameters() {
		return null;
	}

	@Override
	public ArrayList<String> getTablesResult() {
		return null;
	}

	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {
		// Must run before execute, which reads the call and database manager stored here.
		this.params = params;
		db = (DBManager) params.get("*DBMANAGER");
		tableName = (String) params.get("*DESTINATION");
		call = (PluginCall) params.get("*CALL");
	}

	@Override
	public void setGuiChannel(Guichannel gch) {
		
	}
}
