/*
 * Small stand-in for the outside spatial-geometry class of this package, which no package
 * registry serves. Written from its callers in this project: only the members they use
 * (two-dimensional rectangles and simple polygons or lines).
 */
package oracle.spatial.geometry;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A geometry held as element info triplets (offset, element type, interpretation) and a flat
 * x,y ordinate array. The type code and SRID are accepted but not kept: nothing reads them.
 */
public class JGeometry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int[] elemInfo;
	private final double[] ordinates;

	/** A rectangle given by two opposite corners */
	public JGeometry(double minX, double minY, double maxX, double maxY, int srid) {
		this(2003, srid, new int[] { 1, 1003, 3 }, new double[] { Math.min(minX, maxX), Math.min(minY, maxY),
				Math.max(minX, maxX), Math.max(minY, maxY) });
	}

	public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
		this.elemInfo = elemInfo;
		this.ordinates = ordinates;
	}

	/** The ordinates; {minX, minY, maxX, maxY} for a rectangle */
	public double[] getOrdinatesArray() {
		return ordinates;
	}

	/**
	 * The Java2D shape: a rectangle for interpretation 3, otherwise the path through the
	 * ordinates, closed for polygon rings (element types ending in 003).
	 */
	public Shape createShape() {
		if (elemInfo != null && elemInfo.length >= 3 && elemInfo[2] == 3 && ordinates.length >= 4) {
			double x1 = Math.min(ordinates[0], ordinates[2]);
			double y1 = Math.min(ordinates[1], ordinates[3]);
			return new Rectangle2D.Double(x1, y1, Math.abs(ordinates[2] - ordinates[0]), Math.abs(ordinates[3] - ordinates[1]));
		}
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i + 1 < ordinates.length; i += 2) {
			if (i == 0)
				path.moveTo(ordinates[i], ordinates[i + 1]);
			else
				path.lineTo(ordinates[i], ordinates[i + 1]);
		}
		if (elemInfo != null && elemInfo.length >= 2 && elemInfo[1] % 1000 == 3)
			path.closePath();
		return path;
	}
}
