/*
 * Takes the smaller of two sums: start-to-start plus end-to-end, and each trajectory's start to
 * the other's end in both directions. A trajectory compared with its own reverse therefore scores
 * 0.
 */
package library.distance_functions;

import java.awt.geom.Point2D;

import utility.converters.Utils;

public class Moving_point_Distance_Start_end_unoriented extends AbstractMovingPointDistance{

	@Override
	public double distance(Trajectory o1, Trajectory o2) 
	{
		int n = o1.getNumPoints();
		int m = o2.getNumPoints();
		
		Point2D.Double p1_end = o1.getPointAt(n-1);
		Point2D.Double p2_end = o2.getPointAt(m-1);
		
		Point2D.Double p1_start = o1.getPointAt(0);
		Point2D.Double p2_start = o2.getPointAt(0);
		
		double dist1 = Utils.geoDistance(p1_end.x, p1_end.y,p2_end.x, p2_end.y)+Utils.geoDistance(p1_start.x, p1_start.y,p2_start.x, p2_start.y);
		double dist2 = Utils.geoDistance(p1_end.x, p1_end.y,p2_start.x, p2_start.y)+Utils.geoDistance(p1_start.x, p1_start.y,p2_end.x, p2_end.y);
		
		return Math.min(dist1, dist2);
	}
		
}
