/*
 * Clusters trajectories with OPTICS and stores the result through a chain of transformations.
 * execute loads one Trajectory per upstream row and runs AnotherOptics, which passes each ordered
 * object to emit, and saves the collected entries as one reachability plot in <name>_RP.
 * storeResult must follow: it converts _RP into _CLU clusters, turns those into _GR groups, then
 * joins _GR with the original query into the destination table. The shared params table is
 * overwritten at each stage.
 */
package library.plugins;

import it.unipi.di.sax.optics.AnotherOptics;
import it.unipi.di.sax.optics.ClusterListener;
import it.unipi.di.sax.optics.ClusterObject;

import java.util.ArrayList;
import java.util.Hashtable;

import library.distance_functions.AbstractMovingPointDistance;
import library.distance_functions.DistanceFunctionFactory;
import library.distance_functions.Trajectory;
import library.types.Moving_point;
import library.types.ReachabilityPlot;
import library.types.postgres.ReachabilityPlotEntry;

import org.apache.log4j.Logger;

import system.dbmanager.DBManager;
import system.language.Query;
import system.rabbit.Guichannel;

public class MiningOperator_Optics implements GenericPlugin, ClusterListener {

	private static Logger log = Logger.getLogger(MiningOperator_Optics.class);

	private Hashtable<String, Object> params;
	private AnotherOptics<Trajectory> optics;
	private ArrayList<Trajectory> trajectories;

	private ArrayList<ReachabilityPlot> results = new ArrayList<ReachabilityPlot>();
	private ArrayList<ReachabilityPlotEntry> cur_cluster;

	private double eps;
	private int npoints;
	private int min_size;
	private String distance_method;

	private DBManager db = null;
	private ArrayList<String> remap = new ArrayList<String>();

	AbstractMovingPointDistance dm;

	private int count = 0;

	private Double tht = Double.POSITIVE_INFINITY;
	private Double ths = Double.POSITIVE_INFINITY;

	private Object name;

	private Query t;

	private Guichannel gch;

	@Override
	public void execute() throws Exception {

		try {
			// Progress calls are wrapped in try blocks so that a missing GUI channel, or a failing
			// one, never stops the run.
			gch.progress(10);
		} catch (Exception e) {
		}

		try {

			trajectories = new ArrayList<Trajectory>();

			Moving_point mp;

			int c = 0;

			while (t.res.next()) {
				// Column 1 is the trajectory id and column 2 is decoded into a Moving_point. The
				// id later links cluster rows back to source rows.
				String id = t.res.getString(1);
				remap.add(id);
				mp = (Moving_point) Moving_point.getInstance().buildUp(t.res, 2);

				if (trajectories.size() % 1000 == 0)
					log.info(trajectories.size() + "   " + Runtime.getRuntime().freeMemory() / 1000.0);

				Trajectory tr = new Trajectory(id, mp);

				trajectories.add(tr);

				c++;
			}

			try {
				gch.progress(20);
			} catch (Exception e) {
			}

			// The distance function is prepared with the full trajectory list before OPTICS runs.
			// The list is cleared afterwards because emit has already captured the ids it needs.
			dm.initializeData(trajectories, eps);

			optics.optics(trajectories, eps, npoints);

			trajectories.clear();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		try {
			gch.progress(40);
		} catch (Exception e) {
		}

		// All emitted entries form a single plot, so _RP receives at most one row per run.
		if (cur_cluster != null && cur_cluster.size() > 0) {
			ReachabilityPlot c = ReachabilityPlot.getInstance();
			c.data = cur_cluster;
			results.add(c);
		}

		db.initStore(ReachabilityPlot.getInstance(), name + "_RP");
		db.setNewBuffer(results.toArray());
		db.storeData(name + "_RP", 0);

	}

	@Override
	public void storeResult() throws Exception {

		try {
			gch.progress(50);
		} catch (Exception e) {
		}

		ReachabilityPlotToClustersTranformation toClusters = new ReachabilityPlotToClustersTranformation();

		// The _RP table written by execute is read back here, so calling storeResult before
		// execute fails.
		Query q = db.execQuery("Select * from " + name + "_RP");

		params.put("*DATASOURCE", q);
		params.put("*DESTINATION", name + "_CLU");
		params.put("MAX_EPS", eps);

		toClusters.setParams(params);

		toClusters.execute();

		toClusters.storeResult();
		q.close();

		try {
			gch.progress(70);
		} catch (Exception e) {
		}

		RelationalTransformation rt = new RelationalTransformation();

		q = db.execQuery("Select * from " + name + "_CLU");

		params.put("*DATASOURCE", q);
		params.put("*DESTINATION", name + "_GR");
		params.put("MAX_EPS", eps);

		rt.setParams(params);
		rt.execute();
		rt.storeResult();
		q.close();

		try {
			gch.progress(100);
		} catch (Exception e) {
		}

		// Semicolons are removed so the source query can be nested as a subquery. Each trajectory
		// row is then tagged with its cluster id through c.idt = t.id.
		String origin = t.query.replaceAll(";", "");
		String query = "CREATE TABLE " + name + " AS\n" + "SELECT c.id as cluster_id , t.* FROM " + name
				+ "_GR c, (" + origin + ") t\n" + "WHERE c.idt = t.id\n";
		db.execQuery(query);

		db.execQueryDirect("DROP TABLE " + name + "_CLU");
		db.execQueryDirect("DROP TABLE " + name + "_GR");

	}

	/**
	 * Called by AnotherOptics through the listener registered in setParams. Each call adds one
	 * entry with the trajectory id, reachability distance and core distance, and every 100th call
	 * is logged.
	 */
	public void emit(ClusterObject o) {
		count++;
		if (count % 100 == 0)
			log.info("emit " + count);

		if (cur_cluster == null)
			cur_cluster = new ArrayList<ReachabilityPlotEntry>();

		cur_cluster.add(new ReachabilityPlotEntry(((Trajectory) o.getOriginalObject()).getId(),
				o.getReachabilityDistance(), o.getCoreDistance()));
	}

	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params = params;

		t = (Query) params.get("*DATASOURCE");
		name = params.get("*DESTINATION");

		db = (DBManager) params.get("*DBMANAGER");

		// EPS is required. It sets the OPTICS radius, and twice its value is used as the
		// "infinity" reachability.
		eps = Double.valueOf(params.get("EPS").toString().trim());

		try {
			min_size = Integer.valueOf(params.get("MIN_SIZE").toString().trim());
		} catch (Exception e) {
			npoints = 1;
		}

		try {
			// NUM_POINTS defaults to 1 when it is missing or not an integer.
			npoints = Integer.valueOf(params.get("NUM_POINTS").toString().trim());
		} catch (Exception e) {
			npoints = 1;
		}

		distance_method = params.get("DISTANCE_FUNCTION").toString().trim();
		dm = DistanceFunctionFactory.getMethod(distance_method, eps);

		optics = new AnotherOptics<Trajectory>(dm);

		optics.setInfinity(2 * eps);

		optics.addClusterListener(this);

	}

	@Override
	public ArrayList<String> getParameters() {
		return null;
	}

	@Override
	public ArrayList<String> getTablesResult() {

		ArrayList<String> list = new ArrayList<String>();
		// Only the reachability plot table is listed, because the _CLU and _GR tables are dropped
		// in storeResult.
		list.add(name + "_RP");

		return list;
	}

	@Override
	public void setGuiChannel(Guichannel gch) {
		this.gch = gch;
	}

}
