/*
 * Holds a trajectory as two pairs of parallel lists: points with their times, and segments with
 * their start and end time pairs. The Moving_point constructor chains the data units. It takes the
 * start coordinates and time from the first unit only, and from every unit the end coordinates at
 * indices 2 and 3 and the end time. So n units yield n + 1 points and n segments joining
 * consecutive points. Equality compares ids alone.
 */
package library.distance_functions;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Calendar;

import library.types.Moving_point;
import library.types.postgres.Pair;
import library.types.postgres.TranslationUtils;

import org.apache.log4j.Logger;

public class Trajectory {
	private static Logger log = Logger.getLogger(Trajectory.class);

	protected String id;

	/**
	 * Package-private and read directly by distance functions in this package; kept aligned index
	 * by index with timesSegments.
	 */
	ArrayList<Line2D.Double> segments = new ArrayList<Line2D.Double>();

	protected ArrayList<Pair<Calendar, Calendar>> timesSegments = new ArrayList<Pair<Calendar, Calendar>>();

	protected ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();

	protected ArrayList<Calendar> times = new ArrayList<Calendar>();

	public Trajectory(String _id, Moving_point mp) {
		id = _id;

		ArrayList<Pair<ArrayList<String>, Pair<ArrayList<String>, ArrayList<String>>>> data = mp.data;

		// With no units the error is logged and every list stays empty.
		if (data.size() < 1)
		{
			log.error("A Trajectory should contain at least two points");
			return;
		}
		double x1 = new Double(data.get(0).getFirst().get(0));
		double y1 = new Double(data.get(0).getFirst().get(1));
		Calendar t1 = TranslationUtils.extractCalendar(data.get(0).getSecond().getFirst());
		addPoint(new Point2D.Double(x1, y1), t1);

		// Start fields of later units are never read; each segment begins at the previous end (x1,
		// y1, t1).
		for (int unit = 0; unit < data.size(); unit++) {
			
			double x2 = new Double(data.get(unit).getFirst().get(2));
			double y2 = new Double(data.get(unit).getFirst().get(3));

			Calendar t2 = TranslationUtils.extractCalendar(data.get(unit).getSecond().getSecond());

			addPoint(new Point2D.Double(x2, y2), t2);
			
			addSegment(new Line2D.Double(x1, y1, x2, y2), t1, t2);
			
			t1 = t2;
			x1 = x2;
			y1 = y2;
		}

	}

	public Trajectory() {
	}

	public void addPoint(Point2D.Double point, Calendar t1) {
		this.points.add(point);
		this.times.add(t1);
	}

	public void addSegment(Line2D.Double segment, Calendar t1, Calendar t2) {
		this.getSegments().add(segment);
		this.timesSegments.add(new Pair<Calendar, Calendar>(t1, t2));
	}

	public int getNumPoints() {
		return this.points.size();
	}

	public int getNumSegments() {
		return this.getSegments().size();
	}

	public Point2D.Double getPointAt(int pos) {
		return points.get(pos);
	}

	public Calendar getTimeAt(int pos) {
		return times.get(pos);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}

		if (obj instanceof Trajectory) {
			return ((Trajectory) obj).id.equals(id);
		} else {
			return false;
		}

	}

	@Override
	public String toString() {
		return "Trajectory :" + id;
	}

	/**
	 * Replaces only the segment list; points, times and timesSegments are left as they are.
	 */
	public void setSegments(ArrayList<Line2D.Double> segments) {
		this.segments = segments;
	}

	public ArrayList<Line2D.Double> getSegments() {
		return segments;
	}

}
