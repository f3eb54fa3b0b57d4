/*
 * Holds a sequence of regions, each paired with a value and an itemset entry, plus a support
 * count, and converts to and from CPattern, whose data stores JTS geometries with the two numbers
 * as strings. regions, values and itemset are parallel lists filled together through addNewRegion
 * and addNewInterval, so index i of each describes the same step. Containment compares patterns
 * step by step or checks that a trajectory crosses every region in order. render draws the regions
 * joined by lines.
 */
package library.shape_types;

import com.vividsolutions.jts.awt.ShapeReader;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;

import library.types.CPattern;
import library.types.TranslationLibrary;
import library.types.postgres.Pair;

import utility.converters.Java2DConverter2;

public class CPatternType implements SimpleType, Model {

	public ArrayList<Shape> regions = new ArrayList<Shape>();
	public ArrayList<Double> values = new ArrayList<Double>();
	public ArrayList<Double> itemset = new ArrayList<Double>();
	public boolean selected = false;

	/**
	 * Copied from the x of the CPattern's Point and written back there by getTranslationLibray.
	 */
	public int support;
	/**
	 * When true, render draws nothing.
	 */
	public boolean hide = false;

	public CPatternType(CPattern pattern) {
		Java2DConverter2 jc = new Java2DConverter2(
				new Java2DConverter2.PointConverter() {
					public Point2D toViewPoint(Coordinate modelCoordinate)
							throws NoninvertibleTransformException {
						return new Point2D.Double(modelCoordinate.x,
								modelCoordinate.y);
					}

					public double getScale() throws NoninvertibleTransformException {
						return 1.0;
					}

				});
		Pair<ArrayList<Pair<Geometry, Pair<String, String>>>, Point> data = pattern.data;
		this.setSupport(data.getSecond().x);
		// Each unit yields one region and one pair of numbers; the strings must parse as doubles
		// or the constructor throws NumberFormatException. A failed shape conversion is printed
		// and a null region is still added, which keeps the lists aligned.
		for (int unit = 0; unit < data.getFirst().size(); unit++) {
			Shape r = null;
			try {
				r = jc.toShape(data.getFirst().get(unit).getFirst());
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
			}
			addNewRegion(r);
			addNewInterval(new Double(data.getFirst().get(unit).getSecond()
					.getFirst()),
					new Double(data.getFirst().get(unit).getSecond()
							.getSecond()));
		}
	}

	public CPatternType() {

	}

	@Override
	public boolean equals(Object o) {
		// Ids are compared null-safely, so two patterns with null ids can match; regions, values
		// and itemset must then be equal element by element.
		if (o instanceof CPatternType) {
			CPatternType other = (CPatternType) o;
			if (Objects.equals(this.getId(), other.getId())
					&& (this.regions.equals(other.regions))
					&& (this.values.equals(other.values))
					&& (this.itemset.equals(other.itemset)))
				return true;
		}
		return false;
	}

	@Override
	public boolean contains(Point2D point) {
		for (int i = 0; i < regions.size(); i++) {
			if (regions.get(i).contains(point))
				return true;
		}
		return false;
	}

	@Override
	public boolean contains(Rectangle2D rect) {
		for (int i = 0; i < regions.size(); i++) {
			if (regions.get(i).contains(rect))
				return true;
		}
		return false;
	}

	/**
	 * Other may not have more steps than this. Each of its regions' bounding boxes must lie inside
	 * this pattern's region at the same index. Except at other's last index, this value must not
	 * exceed other's, and this itemset entry must not be below other's. Example: this values [2,
	 * x] and itemset [10, y] accept other [3, x] and [8, y] but reject [1, x] and [8, y].
	 */
	public boolean contains(CPatternType other) {

		if (other.regions.size() > this.regions.size()) {
			return false;
		} else {

			for (int i = 0; i < other.regions.size(); i++) {
				if (!regions.get(i).contains(other.regions.get(i).getBounds2D()))
					return false;
				if (i < other.regions.size() - 1)
					if ((this.values.get(i) > other.values.get(i))
							|| (this.itemset.get(i) < other.itemset.get(i)))
						return false;

			}

		}
		return true;
	}

	@Override
	public boolean contains(double x, double y) {
		for (int i = 0; i < regions.size(); i++) {
			if (regions.get(i).contains(x, y))
				return true;
		}
		return false;
	}

	@Override
	public boolean contains(double x, double y, double w, double h) {
		for (int i = 0; i < regions.size(); i++) {
			if (regions.get(i).contains(x, y, w, h))
				return true;
		}
		return false;
	}

	/**
	 * Intersects the trajectory with each region wrapped as an AreaType and keeps the first piece.
	 * A null piece, an empty result array or any exception ends with false.
	 */
	public boolean contains(MovingObjectType traj) {
		MovingObjectType ints[] = new MovingObjectType[regions.size()];
		for (int i = 0; i < regions.size(); i++) {
			try {
				AreaType at = new AreaType(regions.get(i));
				ints[i] = traj.st_Intersect(at)[0];
				if (ints[i] != null)
					continue;
				return false;
			} catch (Exception e) {
				return false;
			}
		}
		// Requires the pieces in region order: piece i may not begin before the last end time of
		// piece i-1, so visiting region 1 before region 0 fails.
		for (int i = 1; i < regions.size(); i++) {
			if (ints[i].times1.get(0).before(
					ints[i - 1].times2.get(ints[i - 1].times2.size() - 1)))
				return false;
		}

		return true;
	}

	@Override
	public Rectangle getBounds() {
		Rectangle r = null;
		for (int i = 0; i < regions.size(); i++) {
			if (r == null)
				r = regions.get(i).getBounds();
			else
				r = r.union(regions.get(i).getBounds());
		}
		return r;
	}

	@Override
	public Rectangle2D getBounds2D() {
		Rectangle2D r = null;
		for (int i = 0; i < regions.size(); i++) {
			if (r == null)
				r = regions.get(i).getBounds2D();
			else
				Rectangle2D.union(r, regions.get(i).getBounds2D(), r);
		}
		return r;
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at) {
		GeneralPath ml = new GeneralPath();
		for (int i = 0; i < regions.size(); i++)
			ml.append(regions.get(i), false);
		return ml.getPathIterator(at);
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		GeneralPath ml = new GeneralPath();
		for (int i = 0; i < regions.size(); i++)
			ml.append(regions.get(i), false);
		return ml.getPathIterator(at, flatness);
	}

	@Override
	public boolean intersects(Rectangle2D rect) {
		for (int i = 0; i < regions.size(); i++) {
			if (regions.get(i).intersects(rect))
				return true;
		}
		return false;
	}

	@Override
	public boolean intersects(double x, double y, double w, double h) {
		for (int i = 0; i < regions.size(); i++) {
			if (regions.get(i).intersects(x, y, w, h))
				return true;
		}
		return false;
	}

	public void setSupport(int supp) {
		this.support = supp;
	}

	public void addNewRegion(Shape r) {
		regions.add(r);

	}

	public void addNewInterval(Double value, Double itemsetValue) {
		values.add(value);
		itemset.add(itemsetValue);
	}

	@Override
	public void render(Graphics2D g, Color color, double scale) {

		if (hide)
			return;

		// color must not be null. Regions are filled in a brightened translucent shade and
		// outlined in black; the connecting lines between bounding-box centers stay black.
		Color lighter = color.brighter();
		Color c = new Color(lighter.getRed(), lighter.getGreen(),
				lighter.getBlue(), 150);
		g.setPaint(c);
		for (int i = 0; i < regions.size(); i++) {
			g.setPaint(c.brighter());
			g.fill(regions.get(i));
			g.setPaint(Color.black);
			g.draw(regions.get(i));

		}
		for (int i = 0; i < regions.size() - 1; i++) {
			Line2D l = new Line2D.Double(regions.get(i).getBounds2D()
					.getCenterX(), regions.get(i).getBounds2D().getCenterY(),
					regions.get(i + 1).getBounds2D().getCenterX(), regions
							.get(i + 1).getBounds2D().getCenterY());
			g.draw(l);

			// After the last link, a square of side 5/scale centered on the final region marks the
			// end point, so at scale 2 it is 2.5 units wide.
			if (i == regions.size() - 2) {
				Rectangle2D.Double r = new Rectangle2D.Double(regions.get(i + 1)
						.getBounds2D().getCenterX()
						- 2.5 / scale, regions.get(i + 1).getBounds2D()
						.getCenterY()
						- 2.5 / scale, 5.0 / scale, 5.0 / scale);
				g.draw(r);
			}
		}

	}

	public int getSize() {
		return regions.size();
	}

	public int getSupport() {
		return this.support;
	}

	/**
	 * Returns the entry of values at index n; getMax reads itemset the same way. Both throw for an
	 * index outside the lists.
	 */
	public double getMin(int n) {
		return (this.values.get(n));
	}

	public double getMax(int n) {
		return (this.itemset.get(n));
	}

	@Override
	public boolean entails(Data obj, String id,
			Hashtable<String, Object> otherParams) {
		// Only trajectories can be entailed, through the ordered region check; id and otherParams
		// are ignored.
		if (obj instanceof MovingObjectType)
			return contains(((MovingObjectType) obj));
		return false;
	}

	@Override
	public boolean contains(SimpleType simpleType,
			Hashtable<String, Object> otherParams) {
		// An area is tested by its bounding box against any single region; a pattern goes through
		// the step-by-step check.
		if (simpleType instanceof AreaType)
			return contains(simpleType.getBounds2D());
		if (simpleType instanceof CPatternType)
			return contains((CPatternType) simpleType);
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
		// Rebuilds CPattern data from the parallel lists, turning each number into its decimal
		// text, so 2.0 becomes "2.0", and stores support as the Point x with y 0.
		ArrayList<Pair<Geometry, Pair<String, String>>> d = new ArrayList<Pair<Geometry, Pair<String, String>>>();
		for (int i = 0; i < regions.size(); i++) {
			Shape jg = regions.get(i);
			Geometry geom = new ShapeReader(new GeometryFactory())
					.read(jg.getPathIterator(null));
			d.add(new Pair<Geometry, Pair<String, String>>(geom, new Pair(""
					+ values.get(i), "" + itemset.get(i))));
		}
		CPattern cp = CPattern.getInstance();
		cp.data = new Pair<ArrayList<Pair<Geometry, Pair<String, String>>>, Point>(
				d, new Point(support, 0));
		return cp;
	}

	public String id = null;

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

}
