/*
 * Wraps one or more Java2D shapes as a single area that answers Shape queries, renders itself and
 * converts to a JTS geometry through Area. Point, rectangle and intersection tests ask each region
 * in turn and succeed if any one does, while bounds and path iteration merge all regions. Spatial
 * tests against other SimpleType values branch on the concrete type: moving objects run their own
 * test, and two areas are compared as JTS geometries built by getTranslationLibray.
 */
package library.shape_types;

import com.vividsolutions.jts.awt.ShapeReader;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;

import library.types.Area;
import library.types.TranslationLibrary;

import utility.converters.Java2DConverter;

public class AreaType implements SimpleType, Data, Model {

	@Override
	public boolean equals(Object o) {
		// Instances without an id never equal anything, not even themselves. Otherwise a match
		// needs the same id and equal bounding boxes of the first region, so both sides must hold
		// at least one region.
		if (getId() == null)
			return false;
		if (o instanceof AreaType) {
			if (getId().equals(((AreaType) o).getId())) {
				if (((AreaType) o).regions.get(0).getBounds2D().equals(
						this.regions.get(0).getBounds2D()))
					return true;

			}

		}
		return false;

	}

	/**
	 * Regions in insertion order; render links them in this order and outlines the first and last
	 * ones specially.
	 */
	public ArrayList<Shape> regions = new ArrayList<Shape>();

	public AreaType(Shape createShape) {
		regions.add(createShape);
	}

	public void AddRegion(Shape region) {
		regions.add(region);
	}

	public Shape getRegion(int i) {
		return regions.get(i);
	}

	/**
	 * Converts the JTS geometry in area.data with an identity point mapping at scale 1, so model
	 * coordinates become view coordinates unchanged. If conversion throws, the trace is printed
	 * and no region is added, which leaves regions empty.
	 */
	public AreaType(Area area) {
		Java2DConverter jc = new Java2DConverter(
				new Java2DConverter.PointConverter() {
					public Point2D toViewPoint(Coordinate modelCoordinate)
							throws NoninvertibleTransformException {
						return new Point2D.Double(modelCoordinate.x,
								modelCoordinate.y);
					}

					public double getScale() throws NoninvertibleTransformException {
						return 1.0;
					}

				});
		try {
			regions.add(jc.toShape(area.data));
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean contains(Point2D point) {
		// Point and rectangle tests pass when any single region passes, so a rectangle that spans
		// two touching regions but lies inside neither is not contained.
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

	@Override
	public Rectangle getBounds() {
		// Starts from null so that the first region seeds the union; with no regions the result is
		// null.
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
		// Accumulates into r in place through the three-argument union; with no regions the result
		// is null.
		Rectangle2D r = null;
		for (int i = 0; i < regions.size(); i++) {
			if (r == null)
				r = regions.get(i).getBounds2D();
			else
				Rectangle2D.union(regions.get(i).getBounds2D(), r, r);
		}
		return r;
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at) {
		// Appends every region without connecting them, so each stays a separate subpath of one
		// iterator.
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

	@Override
	public void render(Graphics2D g, Color color, double scale) {
		// A null color falls back to white. Fills use the color at alpha 150 of 255, so
		// overlapping regions stay visible; outlines use the opaque copy.
		if (color == null)
			color = Color.white;
		Color c2 = new Color(color.getRed(), color.getGreen(), color.getBlue(),
				150);
		Color c3 = new Color(color.getRed(), color.getGreen(), color.getBlue());
		g.setPaint(c2);
		for (int i = 0; i < regions.size(); i++)
			g.fill(regions.get(i));

		g.setPaint(c2.darker());
		Stroke s = g.getStroke();
		for (int i = 0; i < regions.size(); i++) {
			// Stroke widths are divided by scale to keep a steady on-screen width: at scale 2,
			// outlines are 0.15 units wide and links 1.5.
			g.setStroke(new BasicStroke(new Double(.3 / scale).floatValue()));
			// Non-rectangular regions also get their bounding box drawn opaque before their own
			// outline.
			if (regions.get(i) instanceof Rectangle2D) {
				g.draw(regions.get(i));
			} else {
				g.setPaint(c3);
				g.draw(regions.get(i).getBounds2D());
				g.setPaint(c2);
				g.draw(regions.get(i));

			}
			// Links each region to the next with a line between bounding-box centers, drawn in
			// whatever paint the outline step left.
			if (regions.size() > i + 1) {
				g.setStroke(new BasicStroke(new Double(3.0 / scale)
						.floatValue()));
				Line2D l = new Line2D.Double(regions.get(i).getBounds2D()
						.getCenterX(), regions.get(i).getBounds2D()
						.getCenterY(), regions.get(i + 1).getBounds2D()
						.getCenterX(), regions.get(i + 1).getBounds2D()
						.getCenterY());
				g.draw(l);

			}
		}

		g.setPaint(c3);
		// With two or more regions, the first gets a darker and the last a brighter thick outline
		// at 4/scale.
		if (regions.size() > 1) {
			g.setStroke(new BasicStroke(new Double(4.0 / scale).floatValue()));
			g.setPaint(c3.darker());
			g.draw(regions.get(0));
			g.setPaint(c3.brighter());
			g.draw(regions.get(regions.size() - 1));

		}

		// Restores the caller's stroke; the paint is left as changed.
		g.setStroke(s);
	}

	@Override
	public boolean contains(SimpleType simpleType,
			Hashtable<String, Object> otherParams) {
		// Moving objects decide containment themselves. Two areas are compared as JTS geometries,
		// and patterns and flocks are checked by their bounding box against the regions.
		if (simpleType instanceof MovingObjectType)
			return ((MovingObjectType) simpleType).contains(this);
		if (simpleType instanceof AreaType)
			return ((Area) this.getTranslationLibray()).data
					.contains(((Area) simpleType.getTranslationLibray()).data);
		if (simpleType instanceof TPatternType)
			return contains(simpleType.getBounds2D());
		if (simpleType instanceof FlockType)
			return contains(simpleType.getBounds2D());
		return false;
	}

	@Override
	public boolean intersects(SimpleType simpleType,
			Hashtable<String, Object> otherParams) {
		// Mirrors contains: trajectories test themselves, areas use JTS intersection, and patterns
		// and flocks test this area's overall bounding box.
		if (simpleType instanceof MovingObjectType)
			return ((MovingObjectType) simpleType).intersects(this);
		if (simpleType instanceof AreaType)
			return ((Area) this.getTranslationLibray()).data
					.intersects(((Area) simpleType.getTranslationLibray()).data);
		if (simpleType instanceof TPatternType)
			return simpleType.intersects(getBounds2D());
		if (simpleType instanceof FlockType)
			return simpleType.intersects(getBounds2D());
		return false;
	}

	@Override
	public TranslationLibrary getTranslationLibray() {
		// Sets the data of the Area returned by Area.getInstance to a geometry read from the
		// merged path of all regions, then returns that object.
		Area area = Area.getInstance();
		area.data = new ShapeReader(new GeometryFactory())
				.read(this.getPathIterator(null));
		return area;
	}

	@Override
	public boolean entails(Data obj, String id,
			Hashtable<String, Object> otherParams) {
		return false;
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
