/*
 * For each trajectory in the source, stores its first MIN_PTS neighbour distances. All
 * trajectories are loaded into memory first. Each one's neighbours are then queried from the full
 * list with an unlimited radius. One output row holds the trajectory id, its position in load
 * order and up to MIN_PTS distances. Rows are flushed in batches as in the other trajectory
 * plugins.
 */
package library.plugins;

import it.unipi.di.sax.optics.DistanceMeter;

import java.util.ArrayList;
import java.util.Hashtable;

import library.distance_functions.DistanceFunctionFactory;
import library.distance_functions.Trajectory;
import library.types.Moving_point;
import library.types.postgres.TranslationUtils;

import org.apache.log4j.Logger;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.PluginCall;
import system.rabbit.Guichannel;

public class ReachabilityAnalysisTransformation implements GenericPlugin  {

	private static Logger log = Logger.getLogger(ReachabilityAnalysisTransformation.class);
	private ArrayList<Object[]> result = new ArrayList<Object[]>();
	private Hashtable<String, Object> params;
	private DBManager db;
	private String tableName;
	private PluginCall call;

	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params = params;
		db = (DBManager) params.get("*DBMANAGER");
		tableName = (String) params.get("*DESTINATION");
		call = (PluginCall) params.get("*CALL");
		
	}

	@Override
	public void execute() throws Exception {

		int minPts = 4; // Default value in case of min_pts parameter has not been found

		if(call.otherParams.containsKey("MIN_PTS")){
			minPts = Integer.parseInt(call.otherParams.get("MIN_PTS").toString());
			log.debug("Min pts  "+minPts);
		}

		//Definition of the new table structure
		String tableDefinition="(id1 "+Static.text;
		tableDefinition+=", ord "+Static.numeric;

		// One numeric column per neighbour rank, e.g. minPts 4 gives id1, ord, k_1, k_2, k_3, k_4.
		for(int i = 1; i <= minPts; i++){
			tableDefinition+=", k_"+i+" "+Static.numeric;
		}
		tableDefinition+=")";
		db.initStore(call.tableName, tableDefinition);

		// TRAJECTORYEND is used unless METHOD names another distance.
		DistanceMeter<Trajectory> dm = DistanceFunctionFactory.getMethod("TRAJECTORYEND", 0);
		if(call.otherParams.containsKey("METHOD")){
			dm = DistanceFunctionFactory.getMethod(call.otherParams.get("METHOD").toString(), 0);
			log.debug("Using "+dm);
		}

		ArrayList<Trajectory> trajs = new ArrayList<Trajectory>();

		Moving_point r;
		//LOAD TRAJECTORIES
		while(call.data.next(0)){
			// Each row yields a moving point read from column 2 and an id from column 1.
			r = (Moving_point) TranslationUtils.tryToFit(call.data.getQuery(0), 2);
			Trajectory t1 = new Trajectory(call.data.getString(0, 1), r);
			trajs.add(t1);
		}

		int count = 0;
		
		for(Trajectory t1:trajs){
			count++;
			// Neighbours are taken from the complete list with Double.MAX_VALUE as the radius, so
			// the result can include every loaded trajectory that the meter returns.
			ArrayList<Trajectory> neighbs = new ArrayList<Trajectory>(dm.neighbors(t1, trajs, Double.MAX_VALUE));
			// Row width is minPts plus the id and ord columns.
			Object[] res = new Object[minPts+2];
			res[0]= quoteLiteral(String.valueOf(t1.getId()));
			// ord is the trajectory's 1-based position in load order.
			res[1]= count;
			// fewer neighbours than minPts leave the last distances empty
			for(int i = 0; i < minPts && i < neighbs.size(); i++){
				double dist = dm.distance(t1, neighbs.get(i));
				res[2+i]= dist;
			}
			result.add(res);

			// Batches are written once they exceed COMMIT_SIZE rows.
			if(result.size() > Static.COMMIT_SIZE){
				log.info("Processed "+count+" trajectories");
				db.setNewBuffer(result.toArray());
				db.storeData(call.tableName);
				result = new ArrayList<Object[]>();
				System.gc();
			}
		}
		// Writes the remaining rows and resets the buffer field for any later run.
		db.setNewBuffer(result.toArray());
		db.storeData(call.tableName);
		result = new ArrayList<Object[]>();
		System.gc();
	}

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
	public void setGuiChannel(Guichannel gch) {
		
	}
}
