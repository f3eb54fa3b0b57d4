/*
 * Converts a PostGIS JDBC geometry to a JTS geometry by writing it as WKT and parsing that text
 * back.
 */
package library.types.postgres;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import org.postgis.PGgeometry;

public class GeometryConverter {

	private final WKTReader reader = new WKTReader();

	/** PostGIS geometry to JTS, through its WKT (SRID dropped). */
	public Geometry convert2JTS(PGgeometry g) throws ParseException {
		StringBuffer wkt = new StringBuffer();
		g.getGeometry().outerWKT(wkt);
		Geometry r = reader.read(wkt.toString());
		// Gives the JTS result the same SRID as the PostGIS geometry.
		r.setSRID(g.getGeometry().getSrid());
		return r;
	}
}
