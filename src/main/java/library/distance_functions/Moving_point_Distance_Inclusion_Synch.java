/*
 * Tests whether the second trajectory is covered by the first, comparing only time of day and
 * disregarding dates. The second trajectory's start and end times must fall within the first's
 * span widened by TIME_BUFFER, and it must cover more than SPACE_BUFFER from start to end.
 * Otherwise, or when no matching points are found, the result is Double.MAX_VALUE / 2, which stays
 * finite even when two such values are added.
 */
package library.distance_functions;

import java.awt.geom.Point2D;

import utility.converters.Utils;

public class Moving_point_Distance_Inclusion_Synch extends AbstractMovingPointDistance {

	private double TIME_BUFFER = 3600; //in seconds
	private double SPACE_BUFFER =   1000; //in meters
	private static final double SPACE_BUFFER_DEFAULT = 1000;
	private static final double TIME_BUFFER_DEFAULT = 3600;

	private static final double TIME_MOD = 86400.0; //86400 seconds in a day

	/**
	 * The space buffer comes first and the time buffer second.
	 */
	public Moving_point_Distance_Inclusion_Synch(double space_buffer, double time_buffer)
	{
		this.TIME_BUFFER = time_buffer;
		this.SPACE_BUFFER = space_buffer;
	}

	public Moving_point_Distance_Inclusion_Synch(double time_buffer)
	{
		this.TIME_BUFFER = time_buffer;
		this.SPACE_BUFFER = SPACE_BUFFER_DEFAULT;
	}
	
	public Moving_point_Distance_Inclusion_Synch()
	{
		this.TIME_BUFFER = TIME_BUFFER_DEFAULT;
		this.SPACE_BUFFER = SPACE_BUFFER_DEFAULT;
	}
	@Override
	public double distance(Trajectory obj1, Trajectory obj2) {
		double dist=0, space_gap_ij;

		double start_time_1 = getTime(obj1, 0);		
		double end_time_1 = getTime(obj1, obj1.getNumPoints()-1);
		double start_time_2 = getTime(obj2, 0);
		double end_time_2 = getTime(obj2, obj2.getNumPoints()-1);
		
		// Example with a 3600 s buffer: the first trajectory runs 28800 to 32400 and the second
		// 30600 to 37800. The end check fails because 37800 - 3600 = 34200 > 32400, so the pair is
		// rejected.
		if(end_time_2 + TIME_BUFFER < start_time_1) {
			return Double.MAX_VALUE / 2;
		}
		
		if(start_time_2 - TIME_BUFFER > end_time_1) {
			return Double.MAX_VALUE / 2;
		}
		
		if (start_time_2 + TIME_BUFFER < start_time_1) {
			return Double.MAX_VALUE / 2;
		}
		
		if (end_time_2 - TIME_BUFFER > end_time_1) {
			return Double.MAX_VALUE / 2;
		}
		
		Double space_distance_istart=null, space_distance_jend=null;		
		
		Point2D.Double start_point_2 = obj2.getPointAt(0);		
		Point2D.Double end_point_2 = obj2.getPointAt(obj2.getNumPoints()-1);
		double space_distance_startend = Utils.geoDistance(start_point_2.x, start_point_2.y, end_point_2.x, end_point_2.y);

		//This is the case where obj2 is too small. Basically along the way, it turns around.
		if (space_distance_startend <= SPACE_BUFFER) {
			return Double.MAX_VALUE / 2;
		}

		int i = 0, j = 0;
		
		// Finds the first trajectory's point nearest the second's start, among points within
		// TIME_BUFFER of that start time, and likewise for the end. Strict less-than keeps the
		// earliest of equally near points.
		for(int k = 0; k < obj1.getNumPoints(); k ++) {
			Point2D.Double k_point_1;				
			double time_point_k = getTime(obj1, k);
			k_point_1 = obj1.getPointAt(k);
			
			double time_distance_start = Math.abs(time_point_k - start_time_2);
			double time_distance_end = Math.abs(time_point_k - end_time_2);
				
			double space_distance_istart_tmp = Utils.geoDistance(k_point_1.x, k_point_1.y, start_point_2.x, start_point_2.y);
			double space_distance_jend_tmp = Utils.geoDistance(k_point_1.x, k_point_1.y, end_point_2.x, end_point_2.y);
				
			if((space_distance_istart == null || space_distance_istart_tmp < space_distance_istart) && time_distance_start <= TIME_BUFFER) {
				space_distance_istart = space_distance_istart_tmp;
				i = k;
			}
			
			if((space_distance_jend == null|| space_distance_jend_tmp < space_distance_jend) && time_distance_end <= TIME_BUFFER) {
				space_distance_jend = space_distance_jend_tmp;
				j = k;
			}
		}
		
		Point2D.Double i_point_1 = obj1.getPointAt(i);
		Point2D.Double j_point_1 = obj1.getPointAt(j);
		space_gap_ij = Utils.geoDistance(i_point_1.x, i_point_1.y, j_point_1.x, j_point_1.y);
				
		// Both points must exist and come in order along the first trajectory, with at least
		// SPACE_BUFFER between them. The two gaps together must not exceed the second trajectory's
		// own start-to-end distance.
		if (space_distance_istart == null || space_distance_jend == null) {
			dist=Double.MAX_VALUE / 2;
		} else if (i >= j) {
			dist = Double.MAX_VALUE / 2;
		} else if (space_gap_ij < SPACE_BUFFER) { //this could lead to non-symmetric values (important to consider for the clustering algorithm)
			dist = Double.MAX_VALUE / 2;
		} else if (space_distance_istart + space_distance_jend > space_distance_startend) {
			dist = Double.MAX_VALUE / 2;
		} else {
			dist = space_distance_istart + space_distance_jend;
		}		
		return dist;
	}
	
	/* Returns the time of day in seconds */
	private double getTime(Trajectory obj, int point) {
		double curTime = (obj.getTimeAt(point).getTimeInMillis()) / 1000.0;
		double timeOfDay = curTime % TIME_MOD;
		return timeOfDay;
	}
}
