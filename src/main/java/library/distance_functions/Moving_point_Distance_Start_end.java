/*
 * Adds the end-to-end and start-to-start distances of two trajectories, so both must begin and
 * finish near each other to score low.
 */
package library.distance_functions;

import java.awt.geom.Point2D;

import utility.converters.Utils;

public class Moving_point_Distance_Start_end extends AbstractMovingPointDistance{

	@Override
	public double distance(Trajectory o1, Trajectory o2) 
	{
		int n = o1.getNumPoints();
		int m = o2.getNumPoints();
		
		Point2D.Double p1 = o1.getPointAt(n-1);
		Point2D.Double p2 = o2.getPointAt(m-1);
		
		Point2D.Double p3 = o1.getPointAt(0);
		Point2D.Double p4 = o2.getPointAt(0);

		double dist = Utils.geoDistance(p1.x, p1.y,p2.x, p2.y)+Utils.geoDistance(p3.x, p3.y,p4.x, p4.y);
		
		return dist;
	}
		
}
