/*
 * Compares two trajectories by their ends only. It first checks that their starts lie within
 * max_time_difference seconds of each other by time of day. It then returns the sum of the
 * Utils.geoDistance between their first points and between their last points. It returns
 * Double.MAX_VALUE / 2 when the time gate fails or either trajectory is null.
 */
package library.distance_functions;

import java.awt.geom.Point2D;

import utility.converters.Utils;

public class Moving_point_Start_end_Synch extends AbstractMovingPointDistance {

    private static final double MAX_TIME_DIFFERENCE = 3600.0d; // 1H

    private static final double TIME_MOD = 86400; // 24 Hours in seconds

    private double max_time_difference;

    public Moving_point_Start_end_Synch(double max_time_difference) {

        this.max_time_difference = max_time_difference;
    }

    public Moving_point_Start_end_Synch() {

        this.max_time_difference = MAX_TIME_DIFFERENCE;
    }

    @Override
    public double distance(Trajectory obj1, Trajectory obj2) {
        // synchronized semantics among the interval extremes

        double start_obj1;
        double start_obj2;
        double timeDiff;

        if (obj1 == null || obj2 == null) {
            return Double.MAX_VALUE / 2;
        }

        start_obj1 = obj1.times.get(0).getTimeInMillis();
        start_obj2 = obj2.times.get(0).getTimeInMillis();
        // Same circular time-of-day gap as in Moving_point_Simple_Distance_Synch: a gap of one day
        // plus 40 minutes, 88800 s, reduces to 2400 s.
        timeDiff = Math.abs((start_obj1 - start_obj2) / 1000);

        timeDiff %= TIME_MOD;
        timeDiff = Math.min(timeDiff, TIME_MOD - timeDiff);

        if (timeDiff > max_time_difference) {

            return Double.MAX_VALUE / 2;
        }

        Point2D.Double p1, p2, p3, p4;

        // Uses the points list rather than the segments, so each trajectory needs at least one
        // point; a single point serves as both first and last.
        int n = obj1.getNumPoints();
        int m = obj2.getNumPoints();
        p1 = obj1.getPointAt(n - 1);
        p2 = obj2.getPointAt(m - 1);
        p3 = obj1.getPointAt(0);
        p4 = obj2.getPointAt(0);
        double dist = Utils.geoDistance(p1.x, p1.y, p2.x, p2.y) + Utils.geoDistance(p3.x, p3.y, p4.x, p4.y);
        return dist;
    }

}
