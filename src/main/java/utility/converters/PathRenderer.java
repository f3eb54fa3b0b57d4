package utility.converters;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Builds drawable paths from point lists.
 */
public class PathRenderer {

	/**
	 * The open polyline through the points, in order. The scale is the caller's view scale; the
	 * path is in model coordinates, so it does not change the geometry.
	 */
	public static GeneralPath createGeneralPath(double scale, ArrayList<Point2D> points) {
		GeneralPath path = new GeneralPath();
		for (int i = 0; i < points.size(); i++) {
			Point2D p = points.get(i);
			if (i == 0)
				path.moveTo(p.getX(), p.getY());
			else
				path.lineTo(p.getX(), p.getY());
		}
		return path;
	}
}
