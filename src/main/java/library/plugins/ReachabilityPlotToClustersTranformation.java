/*
 * Cuts a reachability plot, built from a query result, into clusters at a distance threshold and
 * stores the clusters plus a noise group in a destination table. setParams must run first: it
 * takes the database manager, the destination table and the result set that execute later reads.
 * execute reads the threshold and size limits, builds the plot, hands it to cutClusters and passes
 * the returned lists to storeClusters. cutClusters calls itself on any cluster larger than the
 * maximum size, using a lower threshold. The noise cluster and the label counter are instance
 * fields shared by every recursive call.
 */
package library.plugins;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

import library.types.Clusters;
import library.types.ReachabilityPlot;
import library.types.postgres.Pair;
import library.types.postgres.ReachabilityPlotEntry;

import org.apache.log4j.Logger;

import system.dbmanager.DBManager;
import system.language.Query;
import system.rabbit.Guichannel;

public class ReachabilityPlotToClustersTranformation implements GenericPlugin {
	private static Logger log = Logger
			.getLogger(ReachabilityPlotToClustersTranformation.class);
	/**
	 * Filled at every recursion level; storeClusters appends it last under the 'noise' id.
	 */
	private Clusters noise;
	/**
	 * Numbers accepted clusters across all recursive calls, so their ids do not repeat within one
	 * run; execute does not reset it.
	 */
	int count = 0;
	private DBManager db;
	private Hashtable<String, Object> params;
	private String tableName;
	private ResultSet data = null;

	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params = params;
		this.db = (DBManager) params.get("*DBMANAGER");
		this.tableName = (String) params.get("*DESTINATION");
		this.data = ((Query) params.get("*DATASOURCE")).res;
	}

	@Override
	public void execute() throws Exception {
		try {
			boolean first = true;
			// The cursor is moved forward one row before buildUp receives it, and the boolean
			// result is not checked.
			data.next();

			// With these defaults, eps -1 means the threshold is derived from the plot.
			// maxsize_per 2 caps size at twice the plot size, so that cap never applies unless it
			// is given. minsize_per 0 adds no percentage floor.
			double eps = -1;
			double minsize = 1;
			double minsize_per = 0;
			double maxsize = Double.MAX_VALUE;
			double maxsize_per = 2;
			double decrement = -1;
			noise = Clusters.getInstance();
			if (params.containsKey("MAX_EPS")) {
				eps = Double.parseDouble(params.get("MAX_EPS").toString());
			}
			if (params.containsKey("MIN_SIZE")) {
				minsize = Double.valueOf(params.get("MIN_SIZE").toString());
			}
			if (params.containsKey("MIN_SIZE%")) {
				minsize_per = Double.valueOf(params.get("MIN_SIZE%").toString());
			}
			if (params.containsKey("MAX_SIZE%")) {
				maxsize_per = Double.valueOf(params.get("MAX_SIZE%").toString());
			}
			if (params.containsKey("MAX_SIZE")) {
				maxsize = Double.valueOf(params.get("MAX_SIZE").toString());
			}
			if (params.containsKey("DECREMENT")) {
				decrement = Double.valueOf(params.get("DECREMENT").toString());
			}
			log.debug("Using Eps threshold: " + eps);
			Object obj;
			try {
				obj = ReachabilityPlot.getInstance().buildUp(data, 2);
			
			if (obj instanceof ReachabilityPlot) {

				ReachabilityPlot rp = (ReachabilityPlot) obj;
				// A MAX_SIZE of -1 becomes the plot size plus one, so the absolute limit can never
				// mark a cluster as oversized.
				if (maxsize == -1){
					maxsize = rp.data.size()+1;
				}
				if (eps == -1){
					// With no MAX_EPS, the threshold is the plot's largest reachability distance.
					eps = getMaxEps(rp);
				}
				
				Pair<ArrayList<Clusters>, ArrayList<String>> result = cutClusters(
						rp, db, eps, minsize, maxsize, decrement, minsize_per, maxsize_per);

				storeClusters(result.getFirst(), result.getSecond(), db);

			}
			
			}
			catch (Exception e){
				// This catch also covers cutting and storing, so any failure there stores a list
				// that holds only the noise cluster.
				log.error("No reachabilityPlot generated");
				storeClusters(new ArrayList<Clusters>(), new ArrayList<String>(), db);
			}
			
		} catch (Exception ex) {
			log.error("Error while transforming the model", ex);
			throw ex;
		}

	}

	/**
	 * Returns 0 for an empty plot, and 0 when no distance is positive.
	 */
	private double getMaxEps(ReachabilityPlot rp) {
		double max = 0;
		for (ReachabilityPlotEntry entry : rp.data) {
			if (max < entry.getReachabilityDistance()) {
				max = entry.getReachabilityDistance();
			}
		}
		return max;
	}

	protected void storeClusters(ArrayList<Clusters> result,
			ArrayList<String> ids, DBManager db) throws Exception {

		// Appending to both lists keeps result and ids aligned by index; ids are written as quoted
		// literals.
		result.add(noise);
		ids.add("'noise'");
		log.debug("There are " + noise.data.size()
				+ " objects classified as noise");

		db.initStore(Clusters.getInstance(), tableName);
		db.setNewBuffer(result.toArray());
		db.storeData(tableName, ids.toArray());
	}

	private Pair<ArrayList<Clusters>, ArrayList<String>> cutClusters(
			ReachabilityPlot rp, DBManager db, double eps, double orminsize,
			double ormaxsize, double decrement, double orminsize_per,
			double ormaxsize_per) {
		ArrayList<Clusters> result = new ArrayList<Clusters>();
		ArrayList<String> ids = new ArrayList<String>();
		Clusters c = Clusters.getInstance();
		double minsize = 0;
		double maxsize = 0;

		minsize = orminsize;
		// Example: 200 entries, MIN_SIZE 5 and MIN_SIZE% 0.05 give a floor of 10, and the larger
		// floor wins. MAX_SIZE 50 and MAX_SIZE% 0.2 give 40, and the smaller cap wins. Both are
		// recomputed for each sub-plot.
		double minsize_per = rp.data.size() * orminsize_per;
		if (minsize < minsize_per) {
			minsize = minsize_per;
		}

		maxsize = ormaxsize;
		double maxsize_per = rp.data.size() * ormaxsize_per;
		if (maxsize > maxsize_per) {
			maxsize = maxsize_per;
		}

		// An entry at or above eps closes the open cluster. It then either opens a new cluster
		// (core distance below eps) or goes to noise. Entries below eps extend the open cluster.
		for (ReachabilityPlotEntry entry : rp.data) {
			log.debug(entry.toString());
			/*
			 * If there is a Gap between the current and the preceding entry
			 */
			if (entry.getReachabilityDistance() >= eps) {

				/*
				 * We need to store the current cluster, if it is big enough
				 */
				if (c.data.size() > 0) {

					/*
					 * If the cluster is too big, then look for a cluster in
					 * this one with an smaller threshold
					 */
					if (c.data.size() > maxsize) {

						// The oversized cluster becomes a sub-plot in stored order. Each member's
						// stored distance serves as its reachability, so the first member carries
						// its core distance. The members are the entries just before this one; each
						// keeps its core distance.
						int first = rp.data.indexOf(entry) - c.data.size();
						ReachabilityPlot rp2 = ReachabilityPlot.getInstance();
						rp2.data = new ArrayList<ReachabilityPlotEntry>();
						for (int i = 0; i < c.data.size(); i++) {
							ReachabilityPlotEntry p = new ReachabilityPlotEntry(
									c.data.get(i).getFirst());
							p.setReachabilityDistance(c.data.get(i).getSecond());
							p.setCoreDistance(rp.data.get(first + i).getCoreDistance());
							rp2.data.add(p);
						}

						// Example: eps 2.0 with DECREMENT 0.5 gives 1.5. With no decrement, the
						// sub-plot's own largest reachability is used.
						double neweps;
						if (decrement == -1) {
							neweps = getMaxEps(rp2);
						} else {
							neweps = eps - decrement;
						}
						log.info("Cluster greater then " + maxsize
								+ ". Threshold is now at " + neweps);

						// The original limits are passed on, so percentage limits are worked out
						// again against the smaller sub-plot.
						Pair<ArrayList<Clusters>, ArrayList<String>> r = cutClusters(
								rp2, db, neweps, orminsize, ormaxsize,
								decrement, orminsize_per, ormaxsize_per);
						result.addAll(r.getFirst());
						ids.addAll(r.getSecond());

					} else if (c.data.size() >= minsize) {
						log.info("Identified a new cluster with " + c.data.size()
								+ " objects");
						result.add(c);
						ids.add("'" + count + "'");
						count++;
					} else {
						// Undersized clusters are still stored, under a shared discard id, and are
						// not merged into the noise cluster.
						result.add(c);
						ids.add("'noise (discarded)'");
					}
					// A fresh instance is needed because the old one may now be referenced from
					// result.
					c = Clusters.getInstance();
				}

				if (entry.getCoreDistance() < eps) {
					// The opening entry records its core distance, which later serves as its
					// reachability if the cluster is cut again.
					c.data.add(new Pair(entry.getId(), entry
							.getCoreDistance()));

				} else {
					noise.data.add(new Pair(entry.getId(), entry
							.getReachabilityDistance()));
				}
			} else {
				c.data.add(new Pair(entry.getId(), entry
						.getReachabilityDistance()));
			}

		}
		// The trailing cluster gets the same treatment as one closed inside the loop.
		if (c.data.size() > 0) {
			/*
			 * If the cluster is too big, then look for a cluster in this one
			 * with an smaller threshold
			 */
			if (c.data.size() > maxsize) {

				// With no later gap entry, the open cluster is the last c.data.size() entries of
				// the plot.
				int first = rp.data.size() - c.data.size();
				ReachabilityPlot rp2 = ReachabilityPlot.getInstance();
				rp2.data = new ArrayList<ReachabilityPlotEntry>();
				for (int i = 0; i < c.data.size(); i++) {
					ReachabilityPlotEntry p = new ReachabilityPlotEntry(
							c.data.get(i).getFirst());
					p.setReachabilityDistance(c.data.get(i).getSecond());
					p.setCoreDistance(rp.data.get(first + i).getCoreDistance());
					rp2.data.add(p);
				}

				double neweps;
				if (decrement == -1) {
					neweps = getMaxEps(rp2);
				} else {
					neweps = eps - decrement;
				}
				Pair<ArrayList<Clusters>, ArrayList<String>> r = cutClusters(
						rp2, db, neweps, orminsize, ormaxsize, decrement,
						orminsize_per, ormaxsize_per);
				result.addAll(r.getFirst());
				ids.addAll(r.getSecond());

			} else if (c.data.size() >= minsize) {
				log.info("Identified a new cluster with " + c.data.size()
						+ " objects");
				result.add(c);
				ids.add("'" + count + "'");
				count++;
			} else {
				result.add(c);
				ids.add("'noise (discarded)'");
			}
		}

		// ids[i] labels result[i].
		return new Pair<ArrayList<Clusters>, ArrayList<String>>(result, ids);
	}

	/**
	 * Storing is already done inside execute.
	 */
	@Override
	public void storeResult() throws Exception {
		// Nothing to do here
	}

	/**
	 * Returns null instead of a parameter list.
	 */
	@Override
	public ArrayList<String> getParameters() {
		return null;
	}

	@Override
	public ArrayList<String> getTablesResult() {
		return null;
	}

	/**
	 * The channel is ignored.
	 */
	@Override
	public void setGuiChannel(Guichannel gch) {

	}
}
