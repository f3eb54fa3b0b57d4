/*
 * Base for distances between two trajectories, with an optional threshold that defaults to
 * infinity; initializeData is a no-op here.
 */
package library.distance_functions;

import java.util.Collection;

public abstract class AbstractMovingPointDistance extends AbstactDistance<Trajectory>  {
	protected double sthreshold=Double.POSITIVE_INFINITY;
	public AbstractMovingPointDistance()
	{
		
	}
	public AbstractMovingPointDistance(double th)
	{
		sthreshold=th;
	}
	public abstract double distance(Trajectory p0, Trajectory p1) ;
	public void initializeData(Collection<Trajectory> collData,double minPts){}


}
