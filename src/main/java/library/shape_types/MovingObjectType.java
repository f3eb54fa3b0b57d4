package library.shape_types;

import com.vividsolutions.jts.awt.ShapeReader;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateList;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.prep.PreparedGeometry;
import com.vividsolutions.jts.geom.prep.PreparedGeometryFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

import library.types.Moving_point;
import library.types.postgres.Pair;
import library.types.postgres.TranslationUtils;

import utility.converters.Utils;

/**
 * A trajectory: segment i is travelled from times1[i] to times2[i], with m going from the first
 * to the second value of meta[i]. The lists are parallel; meta may stay empty, and m is then 0.
 */
public class MovingObjectType implements ComplexType, Data {

	private static final GeometryFactory GF = new GeometryFactory();
	// Fractions of a segment this close to its ends count as the ends.
	private static final double EPS = 1e-9;

	public ArrayList<Line2D.Double> segments = new ArrayList<Line2D.Double>();
	public ArrayList<Calendar> times1 = new ArrayList<Calendar>();
	public ArrayList<Calendar> times2 = new ArrayList<Calendar>();
	public ArrayList<Pair<Double, Double>> meta = new ArrayList<Pair<Double, Double>>();
	public String id = null;

	public MovingObjectType() {
	}

	/**
	 * Units hold x1, y1, x2, y2 and possibly more (6 with m at 4 and 5, or 10 with "null" there).
	 * As in Trajectory, each segment starts where the previous one ended; an m that is not a
	 * number counts as 0.
	 */
	public MovingObjectType(Moving_point mp) {
		if (mp.data == null || mp.data.isEmpty())
			return;
		ArrayList<String> u = mp.data.get(0).getFirst();
		double x1 = Double.parseDouble(u.get(0)), y1 = Double.parseDouble(u.get(1));
		Calendar t1 = TranslationUtils.extractCalendar(mp.data.get(0).getSecond().getFirst());
		for (Pair<ArrayList<String>, Pair<ArrayList<String>, ArrayList<String>>> unit : mp.data) {
			u = unit.getFirst();
			double x2 = Double.parseDouble(u.get(2)), y2 = Double.parseDouble(u.get(3));
			Calendar t2 = TranslationUtils.extractCalendar(unit.getSecond().getSecond());
			add(x1, y1, x2, y2, t1, t2, u.size() > 4 ? m(u.get(4)) : 0, u.size() > 5 ? m(u.get(5)) : 0);
			x1 = x2;
			y1 = y2;
			t1 = t2;
		}
	}

	private static double m(Object v) {
		try {
			double d = Double.parseDouble(String.valueOf(v));
			return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void add(double x1, double y1, double x2, double y2, Calendar t1, Calendar t2, double m1, double m2) {
		segments.add(new Line2D.Double(x1, y1, x2, y2));
		times1.add(t1);
		times2.add(t2);
		meta.add(new Pair<Double, Double>(m1, m2));
	}

	/**
	 * One unit per segment: [x1, y1, x2, y2, m1, m2] with times as [year, month 1-12, day, hour,
	 * minute, second] (milliseconds are dropped).
	 */
	@Override
	public Moving_point getTranslationLibray() {
		Moving_point mp = Moving_point.getInstance();
		mp.data = new ArrayList<Pair<ArrayList<String>, Pair<ArrayList<String>, ArrayList<String>>>>();
		for (int i = 0; i < segments.size(); i++) {
			Line2D.Double s = segments.get(i);
			Pair<Double, Double> p = i < meta.size() ? meta.get(i) : null;
			ArrayList<String> u = new ArrayList<String>(Arrays.asList(s.x1 + "", s.y1 + "", s.x2 + "", s.y2 + "",
					(p == null ? 0 : m(p.getFirst())) + "", (p == null ? 0 : m(p.getSecond())) + ""));
			mp.data.add(new Pair<ArrayList<String>, Pair<ArrayList<String>, ArrayList<String>>>(u,
					Utils.buildPeriod(times1.get(i), times2.get(i))));
		}
		return mp;
	}

	public Calendar getMinTime() {
		return times1.isEmpty() ? null : times1.get(0);
	}

	public Calendar getMaxTime() {
		return times2.isEmpty() ? null : times2.get(times2.size() - 1);
	}

	private static double lerp(double p, double q, double f) {
		// exact at f = 0 and f = 1
		return p * (1 - f) + q * f;
	}

	/**
	 * Appends to mo the part of segment i between fractions a and b of it, with place, time and m
	 * interpolated linearly.
	 */
	private void piece(MovingObjectType mo, int i, double a, double b) {
		Line2D.Double s = segments.get(i);
		long t1 = times1.get(i).getTimeInMillis(), t2 = times2.get(i).getTimeInMillis();
		double m1 = i < meta.size() ? m(meta.get(i).getFirst()) : 0, m2 = i < meta.size() ? m(meta.get(i).getSecond()) : 0;
		Calendar c1 = Calendar.getInstance(), c2 = Calendar.getInstance();
		c1.setTimeInMillis(t1 + Math.round(a * (t2 - t1)));
		c2.setTimeInMillis(t1 + Math.round(b * (t2 - t1)));
		mo.add(lerp(s.x1, s.x2, a), lerp(s.y1, s.y2, a), lerp(s.x1, s.x2, b), lerp(s.y1, s.y2, b), c1, c2,
				lerp(m1, m2, a), lerp(m1, m2, b));
	}

	/**
	 * The part of the trajectory from begin to end (bounds included), or null when none of it
	 * lies there.
	 */
	public MovingObjectType st_AtPeriod(Calendar begin, Calendar end) {
		if (begin == null || end == null || begin.after(end))
			return null;
		long b = begin.getTimeInMillis(), e = end.getTimeInMillis();
		MovingObjectType mo = new MovingObjectType();
		for (int i = 0; i < segments.size(); i++) {
			long t1 = times1.get(i).getTimeInMillis(), t2 = times2.get(i).getTimeInMillis();
			if (t2 < b || t1 > e)
				continue;
			// A segment with no duration lies wholly inside.
			double d = t2 - t1;
			piece(mo, i, d <= 0 ? 0 : Math.max(0, (b - t1) / d), d <= 0 ? 1 : Math.min(1, (e - t1) / d));
		}
		return mo.segments.isEmpty() ? null : mo;
	}

	/**
	 * Within a period: the part inside it (one piece at most). Within an area: one piece per
	 * stretch spent inside its regions, cut where the trajectory crosses their border. Other
	 * shapes give no piece. Never null.
	 */
	@Override
	public MovingObjectType[] st_Intersect(SimpleType simple) {
		ArrayList<MovingObjectType> res = new ArrayList<MovingObjectType>();
		if (simple instanceof PeriodType) {
			MovingObjectType mo = st_AtPeriod(((PeriodType) simple).begin, ((PeriodType) simple).end);
			if (mo != null)
				res.add(mo);
		} else if (simple instanceof AreaType) {
			ArrayList<PreparedGeometry> r = regions((AreaType) simple);
			MovingObjectType mo = null;
			int last = -2;
			double lastEnd = 0;
			for (int i = 0; i < segments.size(); i++) {
				for (double[] in : inside(i, r)) {
					// A stretch goes on only when it left the previous segment at its end and
					// enters this one at its start.
					if (mo == null || last != i - 1 || lastEnd < 1 || in[0] > 0) {
						mo = new MovingObjectType();
						res.add(mo);
					}
					piece(mo, i, in[0], in[1]);
					last = i;
					lastEnd = in[1];
				}
			}
		}
		return res.toArray(new MovingObjectType[res.size()]);
	}

	/**
	 * The whole trajectory, once, when any of it lies in the shape (see st_Intersect); else an
	 * empty array.
	 */
	@Override
	public MovingObjectType[] st_SimpleIntersect(SimpleType simple) {
		return st_Intersect(simple).length > 0 ? new MovingObjectType[] { this } : new MovingObjectType[0];
	}

	/**
	 * Each region as a JTS geometry. Its rings are combined even-odd, so a hole is a hole
	 * whichever way it turns.
	 */
	private static ArrayList<PreparedGeometry> regions(AreaType area) {
		ArrayList<PreparedGeometry> r = new ArrayList<PreparedGeometry>();
		for (Shape s : area.regions) {
			Geometry g = GF.createPolygon(null, null);
			for (Object o : ShapeReader.toCoordinates(new java.awt.geom.FlatteningPathIterator(s.getPathIterator(null), 1e-7))) {
				CoordinateList ring = new CoordinateList((Coordinate[]) o);
				ring.closeRing();
				if (ring.size() < 4)
					continue;
				Geometry p = GF.createPolygon(GF.createLinearRing(ring.toCoordinateArray()), null);
				g = g.symDifference(p.isValid() ? p : p.buffer(0));
			}
			r.add(PreparedGeometryFactory.prepare(g));
		}
		return r;
	}

	/**
	 * The parts of segment i lying in any of the regions (borders included), as sorted, disjoint
	 * [from, to] fractions of the segment.
	 */
	private ArrayList<double[]> inside(int i, ArrayList<PreparedGeometry> regions) {
		Line2D.Double s = segments.get(i);
		double dx = s.x2 - s.x1, dy = s.y2 - s.y1, l2 = dx * dx + dy * dy;
		Coordinate p = new Coordinate(s.x1, s.y1);
		Geometry g = l2 == 0 ? GF.createPoint(p) : GF.createLineString(new Coordinate[] { p, new Coordinate(s.x2, s.y2) });
		ArrayList<double[]> in = new ArrayList<double[]>();
		for (PreparedGeometry r : regions) {
			if (!r.intersects(g))
				continue;
			if (l2 == 0 || r.covers(g)) {
				in.add(new double[] { 0, 1 });
				continue;
			}
			Geometry x = g.intersection(r.getGeometry());
			for (int k = 0; k < x.getNumGeometries(); k++) {
				double a = 1, b = 0;
				for (Coordinate c : x.getGeometryN(k).getCoordinates()) {
					double f = ((c.x - s.x1) * dx + (c.y - s.y1) * dy) / l2;
					a = Math.min(a, f < EPS ? 0 : f);
					b = Math.max(b, f > 1 - EPS ? 1 : f);
				}
				if (a <= b)
					in.add(new double[] { a, b });
			}
		}
		in.sort((u, v) -> Double.compare(u[0], v[0]));
		ArrayList<double[]> out = new ArrayList<double[]>();
		for (double[] u : in) {
			if (!out.isEmpty() && u[0] <= out.get(out.size() - 1)[1] + EPS)
				out.get(out.size() - 1)[1] = Math.max(out.get(out.size() - 1)[1], u[1]);
			else
				out.add(u);
		}
		return out;
	}

	/**
	 * True when the whole trajectory lies in the area (in the union of its regions).
	 */
	public boolean contains(AreaType area) {
		ArrayList<PreparedGeometry> r = regions(area);
		for (int i = 0; i < segments.size(); i++) {
			ArrayList<double[]> in = inside(i, r);
			if (in.size() != 1 || in.get(0)[0] > 0 || in.get(0)[1] < 1)
				return false;
		}
		return !segments.isEmpty();
	}

	/**
	 * True when any part of the trajectory lies in the area.
	 */
	public boolean intersects(AreaType area) {
		ArrayList<PreparedGeometry> r = regions(area);
		for (int i = 0; i < segments.size(); i++)
			if (!inside(i, r).isEmpty())
				return true;
		return false;
	}

	/**
	 * A trajectory has no area, so it contains no region; it contains a period when its lifespan
	 * covers it.
	 */
	@Override
	public boolean contains(SimpleType other, Hashtable<String, Object> otherParams) {
		if (other instanceof PeriodType && !segments.isEmpty() && ((PeriodType) other).begin != null)
			return !getMinTime().after(((PeriodType) other).begin) && !getMaxTime().before(((PeriodType) other).end);
		return false;
	}

	@Override
	public boolean intersects(SimpleType other, Hashtable<String, Object> otherParams) {
		if (other instanceof AreaType)
			return intersects((AreaType) other);
		if (other instanceof PeriodType)
			return ((PeriodType) other).intersects(this, otherParams);
		return false;
	}

	/**
	 * The polyline; a new subpath starts wherever a segment does not begin at the previous end.
	 */
	private GeneralPath path() {
		GeneralPath p = new GeneralPath();
		for (int i = 0; i < segments.size(); i++) {
			Line2D.Double s = segments.get(i);
			if (i == 0 || !s.getP1().equals(segments.get(i - 1).getP2()))
				p.moveTo(s.x1, s.y1);
			p.lineTo(s.x2, s.y2);
		}
		return p;
	}

	@Override
	public void render(Graphics2D g, Color color, double scale) {
		Stroke s = g.getStroke();
		g.setPaint(color == null ? Color.white : color);
		g.setStroke(new BasicStroke((float) (2.0 / scale)));
		g.draw(path());
		g.setStroke(s);
	}

	// A line encloses no area, so it contains no point or rectangle.
	@Override
	public boolean contains(Point2D p) {
		return false;
	}

	@Override
	public boolean contains(Rectangle2D r) {
		return false;
	}

	@Override
	public boolean contains(double x, double y) {
		return false;
	}

	@Override
	public boolean contains(double x, double y, double w, double h) {
		return false;
	}

	@Override
	public Rectangle getBounds() {
		return path().getBounds();
	}

	@Override
	public Rectangle2D getBounds2D() {
		return path().getBounds2D();
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at) {
		return path().getPathIterator(at);
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return path().getPathIterator(at, flatness);
	}

	/**
	 * True when any segment meets the rectangle.
	 */
	@Override
	public boolean intersects(Rectangle2D r) {
		for (Line2D.Double s : segments)
			if (s.intersects(r))
				return true;
		return false;
	}

	@Override
	public boolean intersects(double x, double y, double w, double h) {
		return intersects(new Rectangle2D.Double(x, y, w, h));
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}
}
