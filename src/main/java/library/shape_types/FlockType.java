/*
 * Represents a flock by its member ids and a base trajectory, both taken from a Flock along with
 * radius, time_g and period. Geometry comes from the base: render draws its path, bounds and
 * rectangle intersection delegate to it, and length and duration are computed from its segments
 * once and cached. Point and rectangle containment, the numeric intersection test and path
 * iteration return fixed false or null results.
 */
package library.shape_types;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;

import library.types.Flock;
import library.types.Moving_point;
import library.types.TranslationLibrary;

import utility.converters.PathRenderer;
import utility.converters.Utils;

public class FlockType implements SimpleType, Model {

	public ArrayList<String> data;
	public double time_g;
	public double radius;
	public Moving_point base;
	public PeriodType period;

	private Double len = null;
	private Double dur = null;
	private Color grad = null;

	/**
	 * data and base are assigned by reference. Any exception while reading radius, time_g or
	 * building the period is swallowed: fields assigned before it keep their values, and the rest
	 * stay at their defaults.
	 */
	public FlockType(Flock flock) {
		data = flock.data;
		base = flock.base;
		try {
			radius = flock.radius;
			time_g = flock.time_g;
			period = new PeriodType(flock.period);
		} catch (Exception e) {
		}
	}

	/**
	 * Computed on the first call and cached in len, so later changes to base are not reflected.
	 * Each segment's straight-line length goes through Utils.angleToDist before summing; a segment
	 * from (0,0) to (3,4) adds angleToDist(5).
	 */
	public double getBaseLength() {
		if (len == null) {
			MovingObjectType mo = (MovingObjectType) base.getShape();
			double l = 0;
			for (int i = 0; i < mo.segments.size(); i++) {
				double x = mo.segments.get(i).getP1().getX();
				double y = mo.segments.get(i).getP1().getY();
				double x2 = mo.segments.get(i).getP2().getX();
				double y2 = mo.segments.get(i).getP2().getY();
				l += Utils.angleToDist(Math.sqrt(Math.pow(x
						- x2, 2)
						+ Math.pow(y - y2, 2)));
			}
			len = l;
		}
		return len;
	}

	public double getBaseDuration() {
		if (dur == null) {
			MovingObjectType mo = (MovingObjectType) base.getShape();
			double t = 0;
			for (int i = 0; i < mo.segments.size(); i++) {

				// Each segment's duration is end minus start in milliseconds over 1000, so 1500 ms
				// adds 1.5 seconds. times1 and times2 need at least one entry per segment.
				t += new Double((mo.times2.get(i).getTimeInMillis() - mo.times1
						.get(i).getTimeInMillis()) / 1000.0);
			}
			dur = t;
		}
		return dur;
	}

	@Override
	public void render(Graphics2D g, Color color, double scale) {
		Color c2 = new Color(color.getRed(), color.getGreen(), color.getBlue());
		// A non-null grad replaces the given color.
		if (grad != null)
			c2 = grad;

		MovingObjectType b = (MovingObjectType) base.getShape();

		g.setPaint(Color.black);
		Stroke s = g.getStroke();
		g.setStroke(new BasicStroke((float) (7.0 / scale)));
		ArrayList<Point2D> centers = new ArrayList<Point2D>();
		// The path runs through the first segment's start and then every segment's end, so n
		// segments give n+1 points.
		if (b.segments.size() > 0) {

			Point2D p = b.segments.get(0).getP1();
			centers.add(p);
		}
		for (int i = 0; i < b.segments.size(); i++) {
			Point2D p = b.segments.get(i).getP2();
			centers.add(p);
		}
		GeneralPath gp = PathRenderer.createGeneralPath(scale, centers);
		// Draws the path twice, black at 7/scale and then colored at 6/scale on top, which leaves
		// a thin black edge on each side.
		g.draw(gp);
		g.setPaint(c2);
		g.setStroke(new BasicStroke((float) (6.0 / scale)));
		g.draw(gp);
		g.setStroke(s);

	}

	@Override
	public boolean contains(Point2D point) {
		return false;
	}

	@Override
	public boolean contains(Rectangle2D rect) {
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
		return ((MovingObjectType) base.getShape()).getBounds();
	}

	@Override
	public Rectangle2D getBounds2D() {
		return ((MovingObjectType) base.getShape()).getBounds2D();
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at) {
		return null;
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return null;
	}

	@Override
	public boolean intersects(Rectangle2D rect) {
		MovingObjectType mp = (MovingObjectType) base.getShape();
		return mp.intersects(rect);
	}

	@Override
	public boolean intersects(double x, double y, double w, double h) {
		return false;
	}

	public ArrayList<Integer> getOptimization() {

		return new ArrayList<Integer>();
	}

	@Override
	public boolean entails(Data obj, String id,
			Hashtable<String, Object> otherParams) {
		// True when id equals any member id in data; obj and otherParams are not used.
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).compareTo(id) == 0)
				return true;
		}
		return false;
	}

	@Override
	public boolean contains(SimpleType simpleType,
			Hashtable<String, Object> otherParams) {
		// Routes an area to contains(Rectangle2D), which returns false, so the result here is
		// false too.
		if (simpleType instanceof AreaType)
			return contains(simpleType.getBounds2D());
		return false;
	}

	@Override
	public boolean intersects(SimpleType simpleType,
			Hashtable<String, Object> otherParams) {
		if (simpleType instanceof AreaType)
			return intersects(simpleType.getBounds2D());
		return false;
	}

	@Override
	public TranslationLibrary getTranslationLibray() {
		return null;
	}

	public String id = null;
	/**
	 * Fixed at 50 and only read through getSpeedRatio.
	 */
	private double speedRatio = 50;

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	public double getSpeedRatio() {
		return speedRatio;
	}

}
