/*
 * Reads PostGIS geometry columns into JTS geometries and writes them back as SQL. buildUp converts
 * the column value through GeometryConverter into a fresh Area and leaves the receiver untouched.
 * getSQLValue rebuilds the value from its WKT text. checkCompatibility inspects the geometry type
 * of the column value rather than the type name.
 */
package library.types.postgres;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.ResultSet;
import java.sql.Statement;

import library.shape_types.AreaType;
import library.shape_types.SimpleType;
import library.types.TranslationLibrary;

import org.postgis.PGgeometry;

public class Area extends library.types.Area {
	
	@Override
	public TranslationLibrary buildUp(ResultSet rs, int columnId) throws Exception {
		PGgeometry l = (PGgeometry) rs.getObject(columnId);
		GeometryConverter gc = new GeometryConverter();
		Area g = new Area();
		g.data = gc.convert2JTS(l);
		return g;
	}

	@Override
	public String getBindDbType() {
		return "geometry";
	}

	@Override
	public String getSQLValue() {
		// Needs data to be set, for example by buildUp; the WKT goes into ST_GeomFromText with no
		// SRID argument.
		return "ST_GeomFromText('" + data.toText() + "')";
	}

	public Geometry getUTab() {
		return data;
	}
	
	@Override
	public String toString() {
		return "Area";
	}

	@Override
	public boolean Materialize(Statement st, String name, String id) {
		return false;
	}

	@Override
	public boolean InitializeTable(Statement st, String name) {
		return false;
	}

	@Override
	public SimpleType getShape() {
		return new AreaType(this);
	}

	@Override
	public boolean checkCompatibility(String type, ResultSet obj, int col) {
		// Any failure makes the column incompatible, for example a value that is not a PGgeometry
		// or a null column.
		try {
			PGgeometry l = (PGgeometry) obj.getObject(col);
			org.postgis.Geometry g = l.getGeometry();
			// PostGIS type code 2 is rejected
			if (g.getType() == org.postgis.Geometry.LINESTRING) return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
