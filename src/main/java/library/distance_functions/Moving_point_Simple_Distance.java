/*
 * Measures how far apart two trajectories are by walking both polylines in step and averaging the
 * distances between paired positions. distance keeps a cursor on each trajectory. It repeatedly
 * moves the cursor whose current segment end is nearer to that end, and snaps the other cursor to
 * the closest point on its own segment with getClosestPointOnSegment. When one trajectory runs
 * out, the other's remaining vertices are paired with its last endpoint. All lengths and gaps come
 * from Utils.geoDistance through pointDistance, segmentLength and trajLength. With constraint on,
 * each pair distance in the final last_prop share of the walk must stay below pred_thr, or the
 * sentinel Double.MAX_VALUE / 2 is returned.
 */
package library.distance_functions;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import utility.converters.Utils;

public class Moving_point_Simple_Distance extends AbstractMovingPointDistance {

    /**
     * Default threshold, used only by the no-argument constructor, which also turns constraint
     * off, so this value then has no effect on the result.
     */
    private static final double DEFAULT_PRED_THR = 1000d;

    /**
     * defaulting to a value of 0.2 for the last_prop in order to consider the
     * last part of trajectories comparison
     */
    private static final double DEFAULT_LAST_PROP = 0.2;

    /**
     * When true, the result becomes Double.MAX_VALUE / 2 unless every recorded pair distance is
     * strictly below pred_thr.
     */
    private boolean constraint;

    private double pred_thr;

    /**
     * Fraction of the shorter trajectory's length, clamped to [0, 1], that forms the tail in which
     * pair distances are recorded for the constraint check.
     */
    private double last_prop;

    public Moving_point_Simple_Distance(double pred_thr, double last_prop, boolean constraint) {

        this.constraint = constraint;
        this.pred_thr = pred_thr;
        // Clamps the argument into [0, 1] before storing it: 1.5 becomes 1 and -0.3 becomes 0.
        last_prop = last_prop < 0d ? 0 : last_prop;
        last_prop = last_prop > 1 ? 1 : last_prop;
        this.last_prop = last_prop;
    }

    public Moving_point_Simple_Distance() {

        constraint = false;
        pred_thr = DEFAULT_PRED_THR;
        last_prop = DEFAULT_LAST_PROP;
    }

    @Override
    public double distance(Trajectory obj1, Trajectory obj2) {
        double dist = 0;
        if (obj1 == null || obj2 == null) {
            // Half of Double.MAX_VALUE marks an unusable pair, and two such values still sum to a
            // finite double.
            return Double.MAX_VALUE / 2;
        }

        List<Double> distances = new ArrayList<Double>();

        int index1 = 0;
        int index2 = 0;
        int np = 0;

        // Both trajectories need at least one segment, since get(0) throws
        // IndexOutOfBoundsException on an empty list; the walk starts at each first segment's
        // start point.
        Point2D.Double lastTr1 = (Point2D.Double) obj1.getSegments().get(0).getP1();
        Point2D.Double lastTr2 = (Point2D.Double) obj2.getSegments().get(0).getP1();

        // compute prefix length
        double lenTr1 = trajLength(obj1);
        double lenTr2 = trajLength(obj2);
        // Recording begins once len reaches (1 - last_prop) of the shorter length: a shorter
        // length of 10 with last_prop 0.2 gives prefix_len 8.
        double prefix_len = lenTr1 < lenTr2 ? lenTr1 * (1 - last_prop) : lenTr2 * (1 - last_prop);
        double len = 0;

        double stepTr1, stepTr2;

        /* go through the segments, from side to side */
        dist = pointDistance(lastTr1, lastTr2);

        // With len still 0, the start pair is recorded only when prefix_len is 0, that is when
        // last_prop is 1 or the shorter trajectory has zero length.
        if (len >= prefix_len && constraint) {
            distances.add(dist);
        }

        np++;

        // stepTr1 and stepTr2 are the distances from each current position to the end of its
        // current segment.
        do {// in the two trajectories

            stepTr1 = pointDistance(lastTr1, (Point2D.Double) obj1.getSegments().get(index1).getP2());
            stepTr2 = pointDistance(lastTr2, (Point2D.Double) obj2.getSegments().get(index2).getP2());

            // The trajectory whose segment end is nearer jumps to that end, and the other cursor
            // moves to the point on its own remaining segment closest to the new position; equal
            // steps move both cursors to their ends. Example: steps of 3 and 5 advance index1
            // only, and index2 stays.
            if (stepTr1 < stepTr2) {

                lastTr1 = (Point2D.Double) obj1.getSegments().get(index1).getP2();
                lastTr2 =
                    getClosestPointOnSegment(new Line2D.Double(lastTr2,
                        (Point2D.Double) obj2.getSegments().get(index2).getP2()), lastTr1);
                // len grows by the full length of the segment just finished, on whichever
                // trajectory advanced, and is the progress measure compared with prefix_len.
                len += segmentLength(obj1.getSegments().get(index1));
                index1++;
            } else if (stepTr1 > stepTr2) {
                lastTr2 = (Point2D.Double) obj2.getSegments().get(index2).getP2();
                lastTr1 =
                    getClosestPointOnSegment(new Line2D.Double(lastTr1,
                        (Point2D.Double) obj1.getSegments().get(index1).getP2()), lastTr2);
                len += segmentLength(obj2.getSegments().get(index2));
                index2++;
            } else {
                lastTr1 = (Point2D.Double) obj1.getSegments().get(index1).getP2();
                lastTr2 = (Point2D.Double) obj2.getSegments().get(index2).getP2();
                len += segmentLength(obj1.getSegments().get(index1));
                index1++;
                index2++;
            }

            double d = pointDistance(lastTr1, lastTr2);

            if (len >= prefix_len && constraint) {
                distances.add(d);
            }

            // dist sums every pair distance, whether recorded or not, and np counts the pairs for
            // the mean.
            dist += d;
            np++;

        } while (index1 < obj1.getSegments().size() && index2 < obj2.getSegments().size());

        // One trajectory is now exhausted. Each remaining vertex of the other is paired with the
        // exhausted one's last endpoint, and these pairs are recorded whenever constraint is on,
        // regardless of prefix_len.
        for (int i = index1; i < obj1.getSegments().size(); i++) {
            // by the last position of the shortest trajectory
            double d =
                pointDistance((Point2D.Double) obj2.getSegments().get(obj2.getSegments().size() - 1).getP2(),
                    (Point2D.Double) obj1.getSegments().get(i).getP2());
            if (constraint) {
                distances.add(d);
            }
            dist += d;
            np++;
        }
        for (int i = index2; i < obj2.getSegments().size(); i++) {
            double d =
                pointDistance((Point2D.Double) obj1.getSegments().get(obj1.getSegments().size() - 1).getP2(),
                    (Point2D.Double) obj2.getSegments().get(i).getP2());
            if (constraint) {
                distances.add(d);
            }
            dist += d;
            np++;
        }
        // Mean over all pairs: two single-segment trajectories with equal steps give np = 2, the
        // start pair and the end pair.
        dist /= np;

        if (constraint) {
            boolean satisfied = true;
            int i = 0;

            // Stops at the first recorded distance not strictly below pred_thr; an empty list
            // leaves satisfied true and the mean unchanged.
            while (satisfied && i < distances.size()) {
                satisfied = distances.get(i) < pred_thr;
                i++;
            }
            dist = satisfied ? dist : Double.MAX_VALUE / 2;
        }
        return dist;
    }

    /**
     * returns the closest point ontoSegment the passed Segment to the passed point
     * 
     * @param seg
     *            a line segment
     * @param point
     *            a point
     */
    public Point2D.Double getClosestPointOnSegment(Line2D.Double seg, Point2D.Double point) {
        double sx1 = seg.x1;
        double sx2 = seg.x2;
        double sy1 = seg.y1;
        double sy2 = seg.y2;

        double px = point.x;
        double py = point.y;

        Point2D.Double closestPoint = null;

        double xDelta = sx2 - sx1;
        double yDelta = sy2 - sy1;

        // degenerate segment: both ends coincide
        if (xDelta == 0 && yDelta == 0) {
            // A zero-length segment would make the divisor below zero, so a copy of its start
            // point is returned instead.
            return (Point2D.Double) seg.getP1().clone();
        }

        // u is the point's projection onto the segment direction, as a fraction of the segment
        // length, and values outside [0, 1] clamp to the nearer end. Example: segment (0,0)-(10,0)
        // with point (4,3) gives u = 0.4 and (4,0); point (-2,5) gives u = -0.2 and (0,0).
        double u = ((px - sx1) * xDelta + (py - sy1) * yDelta) / (xDelta * xDelta + yDelta * yDelta);

        if (u < 0) {
            closestPoint = new Point2D.Double(sx1, sy1);
        } else if (u > 1) {
            closestPoint = new Point2D.Double(sx2, sy2);
        } else {
            closestPoint = new Point2D.Double(sx1 + u * xDelta, sy1 + u * yDelta);
        }
        return closestPoint;
    }

    /**
     * Protected; Moving_point_Simple_Distance_Synch also calls it for its start and end gates. It
     * passes x before y to Utils.geoDistance.
     */
    protected double pointDistance(Point2D.Double p, Point2D.Double p2) {
        return Utils.geoDistance(p.x, p.y, p2.x, p2.y);
    }

    private double segmentLength(Line2D.Double segment) {
        return Utils.geoDistance(segment.x1, segment.y1, segment.x2, segment.y2);
    }

    /**
     * compute the overall length of the input trajectory
     * 
     * @param obj
     */
    private double trajLength(Trajectory obj) {
        // Sums segmentLength over all segments; a trajectory with no segments has length 0.
        double len = 0;
        for (int i = 0; i < obj.getSegments().size(); i++) {
            len += segmentLength(obj.getSegments().get(i));
        }
        return len;
    }

}
