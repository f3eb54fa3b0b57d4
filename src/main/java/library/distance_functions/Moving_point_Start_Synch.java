package library.distance_functions;

import java.awt.geom.Point2D;

import utility.converters.Utils;

/**
 * Starts must be within 1 h by time of day. The result is then the distance between the two first
 * points only.
 */
public class Moving_point_Start_Synch extends AbstractMovingPointDistance {

    private static final double MAX_TIME_DIFFERENCE = 3600.0d; // 1H

    private static final double TIME_MOD = 86400; // 24 Hours in seconds

    @Override
    public double distance(Trajectory obj1, Trajectory obj2) {

        double start_obj1;
        double start_obj2;
        double timeDiff;

        if (obj1 == null || obj2 == null) {
            return Double.MAX_VALUE / 2;
        }

        start_obj1 = obj1.times.get(0).getTimeInMillis();
        start_obj2 = obj2.times.get(0).getTimeInMillis();

        timeDiff = Math.abs((start_obj1 - start_obj2) / 1000);

        // Folds the gap into one day; the 3600 s limit is fixed and cannot be set.
        timeDiff %= TIME_MOD;
        timeDiff = Math.min(timeDiff, TIME_MOD - timeDiff);

        if (timeDiff > MAX_TIME_DIFFERENCE) {

            return Double.MAX_VALUE / 2;
        }

        Point2D.Double p3 = obj1.getPointAt(0);
        Point2D.Double p4 = obj2.getPointAt(0);

        double dist = Utils.geoDistance(p3.x, p3.y, p4.x, p4.y);

        return dist;
    }

}
