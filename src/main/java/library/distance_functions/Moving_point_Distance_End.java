/*
 * Distance between the last points of two trajectories, from Utils.geoDistance; each trajectory
 * needs at least one point.
 */
package library.distance_functions;

import java.awt.geom.Point2D;

import utility.converters.Utils;

public class Moving_point_Distance_End extends AbstractMovingPointDistance{

	@Override
	public double distance(Trajectory o1, Trajectory o2) 
	{
		
		int n = o1.getNumPoints();
		int m = o2.getNumPoints();
		
		Point2D.Double p1 = o1.getPointAt(n-1);
		Point2D.Double p2 = o2.getPointAt(m-1);
	
		double dist = Utils.geoDistance(p1.x, p1.y,p2.x, p2.y);
		
		return dist;
	}
	
}
