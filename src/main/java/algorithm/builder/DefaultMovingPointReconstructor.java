/*
 * Splits one object's time-stamped point sequence into trajectory pieces and filters noisy points
 * along the way. The constructor parses string-valued options into thresholds.
 * reconstructMovingPoint walks the points, measuring distance and elapsed seconds from the last
 * accepted point. It collects indices to drop in a skip list and ends a piece whenever a cut
 * condition holds. Each finished piece goes to buildASingleTrajectory, which links the kept points
 * into segments and thins them to at most maxPoints; the ids list grows in step with the result,
 * one quoted id per piece.
 */
package algorithm.builder;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import library.shape_types.MovingObjectType;
import library.types.Moving_point;
import library.types.postgres.Pair;

import utility.converters.Utils;

public class DefaultMovingPointReconstructor extends AbstractTrajectoryReconstruction {
    protected static final String IGNORE_NOISE = "IGNORE_NOISE";
    protected static final String MAX_POINTS = "MAX_POINTS";
    protected static final String IGNORE_ONE_POINT = "IGNORE_ONE_POINT";
    private static final String MAX_TIME_GAP = "MAX_TIME_GAP";
    protected static final String MAX_SPEED = "MAX_SPEED";
    protected static final String MIN_SPEED = "MIN_SPEED";
    protected static final String REMOVE_REDUNDANCY = "REMOVE_REDUNDANCY";
    protected static final String MIN_SPACE_GAP = "MIN_SPACE_GAP";
    protected static final String MAX_SPACE_GAP = "MAX_SPACE_GAP";
    protected static final String GEO_DISTANCE = "GEO_DISTANCE";
    protected static final String CUT_BY = "CUT_BY";

    /**
     * Number of pieces emitted by the latest reconstructMovingPoint call; it is reset at the start
     * of each call and supplies the numeric suffix of each id.
     */
    public int count = 0;
    /**
     * The defaults of maxDistance, minDistance, redundancy, maxSpeed and maxDuration are
     * sentinels, and each check compares against the exact value, so a filter runs only after a
     * parameter has replaced it.
     */
    protected Double maxDistance = Double.MAX_VALUE;
    protected Double minDistance =  new Double(0);
    protected Double redundancy =  new Double(-1);
    protected Double maxSpeed =  Double.MAX_VALUE;
    protected Double minSpeed =  Double.valueOf(0);
    /**
     * Sentinel for the time-gap check, measured in seconds like dt.
     */
    protected Double maxDuration =  Double.MAX_VALUE / 1000;
    /**
     * Honoured only for a lone input point and for the final piece; pieces closed by a cut always
     * drop a single point.
     */
    protected boolean ignoreSinglePointTrajectory = true;
    // 0: geodesic distance, 1: euclidean distance
    protected int geofunction = 0;
    /**
     * Upper bound on segments per piece, enforced by stride thinning in buildASingleTrajectory;
     * zero or a negative value disables thinning.
     */
    protected int maxPoints = Integer.MAX_VALUE;
    /**
     * When true, a point rejected by a distance or speed filter does not become the reference for
     * measuring the next point.
     */
    protected boolean ignoreNoise = true;

    /**
     * Every option value must be a String because each is cast before parsing; numeric text that
     * fails to parse raises NumberFormatException, while booleans read as false unless the text is
     * "true" in any case.
     */
    public DefaultMovingPointReconstructor(Hashtable<String, Object> parameters) {
        super(parameters);
        if(parameters.containsKey(MAX_SPACE_GAP)){
            maxDistance =  Double.valueOf((String)parameters.get(MAX_SPACE_GAP));
        }
        if(parameters.containsKey(MIN_SPACE_GAP)){
            minDistance =  Double.valueOf((String)parameters.get(MIN_SPACE_GAP));
        }
        if(parameters.containsKey(MAX_SPEED)){
            maxSpeed =  Double.valueOf((String)parameters.get(MAX_SPEED));
        }
        if(parameters.containsKey(MIN_SPEED)){
            minSpeed =  Double.valueOf((String)parameters.get(MIN_SPEED));
        }
        if(parameters.containsKey(MAX_TIME_GAP)){
            maxDuration =   Double.valueOf((String)parameters.get(MAX_TIME_GAP));
        }
        if(parameters.containsKey(REMOVE_REDUNDANCY)){
            redundancy =  Double.valueOf((String)parameters.get(REMOVE_REDUNDANCY));
        }

        if(parameters.containsKey(IGNORE_ONE_POINT)){
            ignoreSinglePointTrajectory =  Boolean.parseBoolean((String)parameters.get(IGNORE_ONE_POINT));

        }
        if(parameters.containsKey(MAX_POINTS)){
            maxPoints =  Integer.parseInt((String)parameters.get(MAX_POINTS));
        }

        if(parameters.containsKey(IGNORE_NOISE)){
            ignoreNoise =  Boolean.parseBoolean((String)parameters.get(IGNORE_NOISE));
        }

        if(parameters.containsKey(GEO_DISTANCE)){
            geofunction =  Integer.parseInt((String)parameters.get(GEO_DISTANCE));
        }
    }

    /**
     * x, y, m and t are parallel lists of equal length with at least one element, since index 0 is
     * read unconditionally. Each returned Moving_point is matched by an id such as 'currID_0'
     * appended to ids.
     */
    @Override
    public ArrayList<Moving_point> reconstructMovingPoint(ArrayList<Double> x, ArrayList<Double> y, ArrayList<Double> m, ArrayList<Calendar> t, ArrayList<String> ids, String currID) {
        count = 0;
        ArrayList<Moving_point> result = new ArrayList<>();
        double ds;
        double dsf;
        double exx2,exx,exy2,exy,cx,cy,nx,ny;
        int exi;
        long dt;
        Calendar ext,ct;
        // exx, exy and ext hold the last accepted point, exi its index, and exx2, exy2 the point
        // accepted before it; all start at the first point.
        exx2=x.get(0);
        exy2=y.get(0);
        exx=x.get(0);
        exy=y.get(0);
        exi=0;
        ext = t.get(0);
        // Index where the current piece begins.
        int lastpoint = 0;
        // Indices to omit from the current piece.
        ArrayList<Integer> skip = new ArrayList<>();

        // A lone point goes straight to the builder; with ignoreSinglePointTrajectory true the
        // builder returns no segments, so nothing is added.
        if(x.size()==1) {
            MovingObjectType mo = buildASingleTrajectory(x, y, m, t, lastpoint, 1, ignoreSinglePointTrajectory, maxPoints, skip);
            if (mo.segments.size() != 0) {
                result.add(mo.getTranslationLibray());
                ids.add("'" + currID + "_" + count + "'");
                count++;
            }
            return result;
        }

        for(int i=1;i<x.size();i++){
            cx=x.get(i);
            cy=y.get(i);
            nx=0;
            ny=0;

            if(i!=(x.size()-1)){
                nx=x.get(i+1);
                ny=y.get(i+1);
            }

             ct = t.get(i);

            boolean cut = false;
            boolean skipped = false;

            ds=0;
            dsf=0;

            // Any geofunction other than 0 or 1 leaves ds at 0.
            switch (geofunction){
                case 0:
                    ds = Utils.geoDistance(exx, exy, cx, cy);
                    dsf = Utils.geoDistance(cx,cy,nx,ny);
                    break;
                case 1:
                    ds = Math.sqrt(Math.pow(Math.abs(exx - cx), 2) + Math.pow(Math.abs(exy - cy), 2));
                    dsf = Math.sqrt(Math.pow(Math.abs(cx - nx), 2) + Math.pow(Math.abs(cy - ny), 2));
                    break;
                default:
                    break;
            }
            // Whole seconds since the reference point, truncated by long division, so 2500 ms
            // gives 2; equal stamps give 0, making ds / dt Infinity, or NaN when ds is also 0, and
            // NaN passes neither speed test.
            dt = ((ct.getTimeInMillis() - ext.getTimeInMillis()) / new Long(1000));

            // A jump longer than maxDistance marks the current point for removal rather than
            // cutting the piece.
            if(maxDistance!=Double.MAX_VALUE){
                if(ds>maxDistance){
                    skip.add(i);
                    skipped = true;
                }
            }
            if(minDistance!=0){
                // The final point is exempt from the minimum-gap filter.
                if(i!=x.size()-1){
                    if(ds<minDistance){
                        skip.add(i);
                        skipped = true;
                    }
                }
            }
            // Measures how far the last accepted point lies from the line through the point before
            // it and the current point; below the threshold that middle point, exi, is dropped.
            // Two earlier points are needed, hence i > 1.
            if(redundancy!=-1){
                if(i>1) {
                    if (computeRedundancy(new Line2D.Double(exx2, exy2, x.get(i), y.get(i)), new Point2D.Double(exx, exy),geofunction) < redundancy) {
                        skip.add(exi);
                    }
                }
            }
            // A time gap above maxDuration seconds ends the piece at this point.
            if(maxDuration!=Double.MAX_VALUE / 1000) {
                if (dt > maxDuration) {
                    cut = true;
                }
            }
            if(maxSpeed!=Double.MAX_VALUE) {
                if ((ds / dt) > (maxSpeed)) {
                    skip.add(i);
                    skipped = true;
                }
            }
            // This test has no sentinel guard; with the default minSpeed of 0 only a negative
            // ratio, such as one from a time stamp earlier than the reference, triggers a cut.
            if((ds / dt) < (minSpeed)) {
                cut = true;
            }
                // Emits points lastpoint to i-1 as one piece, then starts the next piece at i with
                // i as its reference point.
                if (cut) {
                        MovingObjectType mo = buildASingleTrajectory(x, y, m, t, lastpoint, i, true, maxPoints, skip);
                        if (mo.segments.size() != 0) {
                            result.add(mo.getTranslationLibray());
                            ids.add("'" + currID + "_" + count + "'");
                            count++;
                        }
                        lastpoint=i;
                        // Skip indices belong to the emitted piece, so they must not carry into
                        // the next one.
                        skip.clear();
                        exx2 = exx;
                        exy2 = exy;
                        exi = i;
                        exx = x.get(i);
                        exy = y.get(i);
                        ext = t.get(i);
                    }

            // With ignoreNoise set, a filtered point leaves the reference unchanged; otherwise
            // every point, skipped or not, becomes the new reference.
            if(ignoreNoise && skipped) {

            }else{
                exx2=exx;
                exy2=exy;
                exi=i;
                exx=x.get(i);
                exy=y.get(i);
                ext=t.get(i);
            }
        }
        // Emits the remaining tail, this time honouring ignoreSinglePointTrajectory.
        if(lastpoint<x.size()) {
            MovingObjectType mo = buildASingleTrajectory(x, y, m, t, lastpoint, x.size(), ignoreSinglePointTrajectory, maxPoints, skip);
            if (mo.segments.size() != 0) {
                result.add(mo.getTranslationLibray());
                ids.add("'" + currID + "_" + count + "'");
                count++;
            }
        }
        return result;
    }

    /**
     * Line2D.ptLineDist measures the perpendicular distance to the infinite line through the
     * segment's end points, in coordinate units; when the geofunction field is 0 that value is
     * converted by Utils.angleToDist.
     */
    private Double computeRedundancy(Line2D.Double line, Point2D.Double point,int geoFunction) {
        double ds;
        ds=line.ptLineDist(point);
        switch (geofunction){
            case 0:
                ds=Utils.angleToDist(ds);
                break;
            default:
                break;
        }
        return ds;
    }

    /**
     * Covers indices from (inclusive) to i (exclusive), linking each kept point to the previous
     * kept one with both times and both m values. One point yields a zero-length segment only when
     * onePoint is false; an empty range yields no segments.
     */
    protected MovingObjectType buildASingleTrajectory(ArrayList<Double> x, ArrayList<Double> y, ArrayList<Double> m, ArrayList<Calendar> t, int from, int i, boolean onePoint, int maxpoints, ArrayList<Integer> skipPoint) {

        MovingObjectType mo = new MovingObjectType();
        int f = from;
        if (((i - f == 1) && (!onePoint))) {
            mo.segments.add(new Line2D.Double(x.get(f), y.get(f), x.get(f), y.get(f)));
            mo.times1.add(t.get(f));
            mo.times2.add(t.get(f));
            mo.meta.add(new Pair<Double, Double>(m.get(f), m.get(f)));
        } else if (i - f > 1) {
            // Stride for thinning: for f=0, i=25 and maxpoints 10, skip is 2.5, so p runs 1, 3.5,
            // 6, 8.5 and so on, and floor picks indices 1, 3, 6, 8, 11, 13, 16, 18, 21 and 23, ten
            // points.
            double skip = 0;
            if(maxpoints>0) {
                if(i-f>maxpoints){
                    skip = ((Double.valueOf(i) - Double.valueOf(f)) / Double.valueOf(maxpoints));
                }
            }
            // Without thinning the stride is 1 and every index is visited.
            if(skip<1){
                skip=1;
            }
            int skipped = (i - f -maxpoints);
            int o;
            // Index f always starts the first segment, even when it appears in skipPoint.
            double exx=x.get(f), exy=y.get(f), exm =m.get(f);
            Calendar ext=t.get(f);
            int scount=0;
            for (double p = f + 1; p < i; p+=skip) {

                o = (int) Math.floor(p);
                // A bypassed index makes the next segment span the gap from the previous kept
                // point.
                if(!skipPoint.contains(new Integer(o))) {
                    mo.segments.add(new Line2D.Double(exx, exy, x.get(o), y.get(o)));
                    mo.times1.add(ext);
                    mo.times2.add(t.get(o));
                    mo.meta.add(new Pair<Double, Double>(exm, m.get(o)));
                    exx=x.get(o);
                    exy=y.get(o);
                    ext=t.get(o);
                    exm=m.get(o);

                }else{
                    scount++;
                }
            }
                    return mo;
                }
        return mo;
    }
}
