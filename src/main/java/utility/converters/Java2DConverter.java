package utility.converters;

import java.awt.Shape;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import com.vividsolutions.jts.awt.PointTransformation;
import com.vividsolutions.jts.awt.ShapeWriter;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Turns JTS geometries into Java2D shapes, mapping every coordinate through a PointConverter.
 */
public class Java2DConverter {

	/** Maps model coordinates to drawing coordinates */
	public interface PointConverter {
		Point2D toViewPoint(Coordinate modelCoordinate) throws NoninvertibleTransformException;

		double getScale() throws NoninvertibleTransformException;
	}

	private final PointConverter pointConverter;

	public Java2DConverter(PointConverter pointConverter) {
		this.pointConverter = pointConverter;
	}

	public Shape toShape(Geometry geometry) throws NoninvertibleTransformException {
		return toShape(geometry, pointConverter);
	}

	/**
	 * Runs JTS's ShapeWriter; a converter failure travels out of it wrapped and is rethrown here.
	 */
	static Shape toShape(Geometry geometry, final PointConverter converter) throws NoninvertibleTransformException {
		ShapeWriter writer = new ShapeWriter(new PointTransformation() {
			public void transform(Coordinate src, Point2D dest) {
				try {
					dest.setLocation(converter.toViewPoint(src));
				} catch (NoninvertibleTransformException e) {
					throw new Wrapped(e);
				}
			}
		});
		try {
			return writer.toShape(geometry);
		} catch (Wrapped w) {
			throw w.cause;
		}
	}

	private static class Wrapped extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final NoninvertibleTransformException cause;

		Wrapped(NoninvertibleTransformException cause) {
			this.cause = cause;
		}
	}
}
