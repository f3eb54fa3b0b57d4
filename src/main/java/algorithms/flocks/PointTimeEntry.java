package algorithms.flocks;

import java.util.ArrayList;

/**
 * One resampled point of an object: its time slice, position, and the speed from the previous
 * point (-1 for the first point of an object).
 */
public class PointTimeEntry{
	public long timeSlice;
	public double x, y;
	public double speed;
	// set once the point belongs to a flock, so later bases skip it
	public boolean isInFlock;
	// positions in the object list of the objects within the radius at this slice
	public ArrayList<Integer> neighborsIdxList;

	public PointTimeEntry(long timeSlice_, double x_, double y_, double speed_){
		timeSlice=timeSlice_;
		x=x_;
		y=y_;
		speed=speed_;
	}

	/**
	 * Prints the slice, its time in seconds (slice * interval), position, speed and neighbours.
	 */
	public void print(float timeIntervalInFile){
		System.out.println(timeSlice+"\t"+(timeSlice*(double)timeIntervalInFile)+"\t"+x+"\t"+y+"\t"+speed
				+(isInFlock?"\tin flock":"")+(neighborsIdxList!=null?"\tneighbors: "+neighborsIdxList:""));
	}
}
