/*
 * Distance between the first points of two trajectories, from Utils.geoDistance.
 */
package library.distance_functions;

import java.awt.geom.Point2D;

import utility.converters.Utils;

public class Moving_point_Distance_Start extends AbstractMovingPointDistance
{
	@Override
	public double distance(Trajectory o1, Trajectory o2) 
	{
		Point2D.Double p1 = o1.getPointAt(0);
		Point2D.Double p2 = o2.getPointAt(0);
		
	
		double dist = Utils.geoDistance(p1.x, p1.y,p2.x, p2.y);
				
		return dist;
	}
}
