/*
 * Adds gates in front of the averaged step-by-step distance inherited from
 * Moving_point_Simple_Distance. The two trajectories must start within max_time_difference seconds
 * of each other by time of day. Both their first points and their last points must also lie within
 * max_space_distance of each other. Otherwise, or when either trajectory is null, Double.MAX_VALUE
 * / 2 is returned, and only pairs passing every gate reach super.distance.
 */
package library.distance_functions;

import java.awt.geom.Point2D;

public class Moving_point_Simple_Distance_Synch extends Moving_point_Simple_Distance {

    public static final double DEFAULT_MAX_TIME_DIFFERENCE = 3600.0d; // 1H

    public static final double DEFAULT_MAX_SPACE_DISTANCE = 1000d; // 1 Km

    public static final double TIME_MOD = 86400; // 24 Hours in seconds

    private double max_time_difference;

    private double max_space_distance;

    public Moving_point_Simple_Distance_Synch(double pred_thr, double last_prop, boolean constraint,
                                              double max_time_difference, double max_space_distance) {

        super(pred_thr, last_prop, constraint);

        this.max_time_difference = max_time_difference;
        this.max_space_distance = max_space_distance;

    }

    /**
     * Like the no-argument constructor, this leaves the inherited settings at the superclass
     * defaults: pred_thr 1000, last_prop 0.2, constraint off.
     */
    public Moving_point_Simple_Distance_Synch(double max_time_difference, double max_space_distance) {

        this.max_time_difference = max_time_difference;
        this.max_space_distance = max_space_distance;

    }

    public Moving_point_Simple_Distance_Synch() {

        max_time_difference = DEFAULT_MAX_TIME_DIFFERENCE;
        max_space_distance = DEFAULT_MAX_SPACE_DISTANCE;

    }

    @Override
    public double distance(Trajectory obj1, Trajectory obj2) {

        double start_obj1;
        double start_obj2;
        double timeDiff;

        if (obj1 == null || obj2 == null) {
            return Double.MAX_VALUE / 2;
        }

        // Reads each trajectory's first timestamp directly, so times must be non-empty; dividing
        // the double millisecond gap by 1000 keeps fractional seconds.
        start_obj1 = obj1.times.get(0).getTimeInMillis();
        start_obj2 = obj2.times.get(0).getTimeInMillis();

        timeDiff = Math.abs((start_obj1 - start_obj2) / 1000);

        // Reduces the gap to a circular time-of-day difference: starts at 01:00 and 23:00 on the
        // same day give 79200 s, and min(79200, 7200) = 7200 s.
        timeDiff %= TIME_MOD;
        timeDiff = Math.min(timeDiff, TIME_MOD - timeDiff);

        if (timeDiff > max_time_difference) {

            return Double.MAX_VALUE / 2;
        } else {
            // Start points come from the first segment and end points from the last, so each
            // trajectory needs at least one segment.
            Point2D.Double p_start_obj1 = (Point2D.Double) obj1.segments.get(0).getP1();
            Point2D.Double p_start_obj2 = (Point2D.Double) obj2.segments.get(0).getP1();

            Point2D.Double p_end_obj1 = (Point2D.Double) obj1.segments.get(obj1.segments.size() - 1).getP2();
            Point2D.Double p_end_obj2 = (Point2D.Double) obj2.segments.get(obj2.segments.size() - 1).getP2();

            double spaceDiff_start = pointDistance(p_start_obj1, p_start_obj2);
            double spaceDiff_end = pointDistance(p_end_obj1, p_end_obj2);

            if ((spaceDiff_start > max_space_distance) || (spaceDiff_end > max_space_distance)) {
                return Double.MAX_VALUE / 2;
            }

            return super.distance(obj1, obj2);
        }

    }

}
