package library.distance_functions;

import java.awt.geom.Point2D;

import utility.converters.Utils;

public class Moving_point_End_Synch  extends AbstractMovingPointDistance
{	
	private static final double MAX_TIME_DIFFERENCE = 1 * 60 * 60; //in seconds
	private static final double TIME_MOD = 86400.0; //86400 seconds in a day
	
	@Override
	public double distance(Trajectory obj1, Trajectory obj2) 
	{
		if(obj1 == null || obj2 == null) {
			return Double.MAX_VALUE / 2;
		}
		
		//First we check if starting points are at similar times. If not distance is infinite
		double timeDiff = Math.abs((obj1.times.get(0).getTimeInMillis() - obj2.times.get(0).getTimeInMillis()) / 1000.0);
		// Only the time of day counts, the short way round the clock: differences of 88200 s,
		// 1800 s and 85200 s all pass.
		timeDiff = timeDiff % TIME_MOD;
		timeDiff = Math.min(timeDiff, TIME_MOD - timeDiff);
		if(timeDiff > MAX_TIME_DIFFERENCE) {
			return Double.MAX_VALUE / 2;
		}
		
		int n = obj1.getNumPoints();
		int m = obj2.getNumPoints();
		
		Point2D.Double p3 = obj1.getPointAt(n - 1);
		Point2D.Double p4 = obj2.getPointAt(m - 1);

		double dist = Utils.geoDistance(p3.x, p3.y,p4.x, p4.y);
		
		
		return dist;
	}

}
