/*
 * Mutable holder for the two id strings tid and cid, a maximum distance and an optional
 * Trajectory, exposed through getters and setters.
 */
package library.types.postgres;

import library.distance_functions.Trajectory;

public class ClusterSpecimen {

	protected String tid, cid;
	/**
	 * The infinite default is always replaced, because the only constructor assigns maxDistance;
	 * traj stays null until setTraj is called.
	 */
	protected double maxDistance = Double.POSITIVE_INFINITY;
	protected Trajectory traj = null;
	
	public ClusterSpecimen(String _tid, String _cid, double _maxDistance) {
		tid = _tid;
		cid = _cid;
		maxDistance = _maxDistance;
	}
	
	public String getTid() {
		return tid;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}

	public double getMaxDistance() {
		return maxDistance;
	}

	public void setMaxDistance(double maxDistance) {
		this.maxDistance = maxDistance;
	}

	public Trajectory getTraj() {
		return traj;
	}

	public void setTraj(Trajectory traj) {
		this.traj = traj;
	}
}
