package utility.converters;

import java.awt.Shape;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Same conversion as Java2DConverter, with its own PointConverter type (used by CPatternType).
 */
public class Java2DConverter2 {

	/** Maps model coordinates to drawing coordinates */
	public interface PointConverter extends Java2DConverter.PointConverter {
	}

	private final PointConverter pointConverter;

	public Java2DConverter2(PointConverter pointConverter) {
		this.pointConverter = pointConverter;
	}

	public Shape toShape(Geometry geometry) throws NoninvertibleTransformException {
		return Java2DConverter.toShape(geometry, pointConverter);
	}
}
