/*
 * Sums the distance from the second trajectory's start to its nearest point on the first
 * trajectory and the distance from its end to the nearest later point.
 */
package library.distance_functions;

import utility.converters.Utils;

public class Moving_point_Distance_Inclusion_point_to_point extends AbstractMovingPointDistance {

	@Override
	public double distance(Trajectory obj1, Trajectory obj2) {
		double dist=0., sd, ed;
		
		double sdist= Double.MAX_VALUE;
		int o = -1;
		double edist = Double.MAX_VALUE;
		
		for(int i = 0; i < obj1.getNumPoints(); i ++) {			
			sd = Utils.geoDistance(obj1.getPointAt(i).x, obj1.getPointAt(i).y, obj2.getPointAt(0).x, obj2.getPointAt(0).y);
			if (sd < sdist) {
				sdist = sd;
				o = i;
			}
		}		
		// The end search begins after the start match, keeping the direction of travel. If the
		// start match is the last point, edist stays Double.MAX_VALUE and so does the result.
		for (int i = o + 1; i < obj1.getNumPoints(); i++) {
			ed =  Utils.geoDistance(obj1.getPointAt(i).x, obj1.getPointAt(i).y, obj2.getPointAt(obj2.getNumPoints()-1).x, obj2.getPointAt(obj2.getNumPoints()-1).y);
			if (ed < edist) {
				edist = ed;				
			}
		}
		if (sdist == Double.MAX_VALUE || edist == Double.MAX_VALUE) {
			return Double.MAX_VALUE;
		}
		else
			dist = sdist + edist;
		return dist;
	}

	
	
}
