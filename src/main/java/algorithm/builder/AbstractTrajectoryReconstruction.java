/*
 * Base for reconstructors whose single method builds Moving_point lists from parallel x, y, m,
 * time and id lists. The constructor replaces the default date format with the SOURCE_PATTERN
 * entry, cast to String, when the table has one.
 */
package algorithm.builder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import library.types.Moving_point;

public abstract class AbstractTrajectoryReconstruction {

protected static final String SOURCE_PATTERN = "SOURCE_PATTERN";
/**
 * Default pattern with a 24-hour clock and second precision.
 */
protected String dateFormat= "yyyy-MM-dd HH:mm:ss";

    public AbstractTrajectoryReconstruction(Hashtable<String,Object> parameters) {
        if(parameters.containsKey(SOURCE_PATTERN)){
            dateFormat = (String)parameters.get(SOURCE_PATTERN);
        }
    }

    /**
     * Assumes the points have a time stamp
     */
    public abstract ArrayList<Moving_point> reconstructMovingPoint(ArrayList<Double> x, ArrayList<Double> y, ArrayList<Double> m,ArrayList<Calendar>t, ArrayList<String> id, String currID);


}
