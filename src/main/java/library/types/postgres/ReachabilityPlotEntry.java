/*
 * Holds one reachability plot entry: an id and two distances. Both distances start at positive
 * infinity when only the id is given. ReachabilityPlot parses these entries from the database and,
 * when writing them back, replaces infinity with Double.MAX_VALUE.
 */
package library.types.postgres;

public class ReachabilityPlotEntry {
	
	public ReachabilityPlotEntry(String _id) {
		this.id = _id;
	}
	
	public ReachabilityPlotEntry(String _id, double _reachDistance, double _coreDistance) {
		this.id = _id;
		this.reachabilityDistance = _reachDistance;
		this.coreDistance = _coreDistance;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public double getReachabilityDistance() {
		return reachabilityDistance;
	}
	public void setReachabilityDistance(double reachabilityDistance) {
		this.reachabilityDistance = reachabilityDistance;
	}
	public double getCoreDistance() {
		return coreDistance;
	}
	public void setCoreDistance(double coreDistance) {
		this.coreDistance = coreDistance;
	}
	protected String id;
	protected double reachabilityDistance = Double.POSITIVE_INFINITY;
	protected double coreDistance = Double.POSITIVE_INFINITY;
	
	public String toString(){
		// For example, id "a" with reach 1.5 and an unset core distance prints as "a (1.5;
		// Infinity)".
		return id + " (" + reachabilityDistance + "; " + coreDistance + ")"; 
	}
}
