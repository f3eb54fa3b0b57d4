/*
 * Converts a flock column into member ids and a centroid moving point, and writes them back as a
 * ROW of an id array and the centroid text. buildUp splits the text where the id array ends,
 * parses the rest as a PostGIS geometry and passes the resulting moving-point data to addCentroid.
 * getSQLValue needs that base to be set first.
 */
package library.types.postgres;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import library.shape_types.FlockType;
import library.shape_types.SimpleType;
import library.types.TranslationLibrary;

import org.postgis.Geometry;
import org.postgis.PGgeometry;

public class Flock extends library.types.Flock {

	@Override
	public String getName() {
		return "FLOCK";
	}
	
	public ArrayList<String> getData() {
		return data;
	}

	@Override
	public TranslationLibrary buildUp(ResultSet rs, int columnId)
			throws Exception {
		ArrayList<String> d = new ArrayList<>();
		String s = rs.getObject(columnId).toString();
		s = s.replaceFirst("\\(", "");
		s = s.replaceFirst("\\{", "");
		// Splits once where the id array ends; tokens[1] is the centroid text, and it is parsed
		// only after quotes are dropped and null is replaced by 0.
		String tokens[] = s.split("\\}\",\"",2);
		String[] array = tokens[0].replaceAll("\"\"\"","").split("\"\",\"\"");
		
		String centr = tokens[1].replace("\"", "").replace("null", "0");
		Geometry centroid = new PGgeometry(centr).getGeometry();
		
		// The converted point data goes into a new base created by addCentroid, which keeps the
		// same list reference rather than a copy.
		Moving_point mp = (Moving_point) Moving_point.getInstance();
		mp.setFromGeometry(centroid);
		
		for (int i=0;i<array.length;i++) {
			d.add(array[i].replaceAll("\"\"",""));
		}
		Flock c = new Flock();
		c.data = d;
		c.addCentroid(mp.data);
		return c;
	}

	@Override
	public String getBindDbType() {
		return "flock";
	}

	@Override
	public String getSQLValue() {
		String s = "ROW('{\"";
		for (int i=0;i<data.size();i++) {
			if (i!=0)
				s += "\",\"";
			s += data.get(i);
		}
		s += "\"}','";
		// Strips the ST_GeomFromText wrapper from the centroid's SQL, so only its text sits inside
		// the quotes.
		s += this.base.getSQLValue().replaceFirst("ST_GeomFromText\\('","").replaceFirst("\\)',4326\\)","");
		s += "')";
		return s;
	}

	@Override
	public String toString() {
		return "Flocks";
	}

	public Moving_point getCentroid() {
		// The cast targets the PostGIS Moving_point, so a base of any other subclass throws
		// ClassCastException.
		return (Moving_point) this.base;
	}
	
	public Double getRadius() {
		return this.radius;
	}
	
	public Double getTime() {
		return this.time_g;
	}
	
	public Period getPeriod() {
		return (Period) this.period;
	}

	public String getNestedTable() {
		return null;
	}

	@Override
	public boolean Materialize(Statement st, String name, String id) {
		return false;
	}

	@Override
	public boolean InitializeTable(Statement st, String name) {
		return false;
	}
	
	public void addCentroid(ArrayList<Pair<ArrayList<String>, Pair<ArrayList<String>, ArrayList<String>>>> mp) {
		try {
			this.base = new Moving_point();
			this.base.data = mp;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addTime(Double time) {
		this.time_g = time;
	}

	public void addRadius(Double r) {
		this.radius = r;		
	}

	@Override
	public boolean checkCompatibility(String type, ResultSet obj, int col) {
		if (this.getBindDbType().compareTo(type) == 0) return true;
		return false;
	}

	@Override
	public SimpleType getShape() {
		return new FlockType(this);
	}

}
