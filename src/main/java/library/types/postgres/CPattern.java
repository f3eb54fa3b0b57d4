/*
 * Parses composite C-PATTERN column text into geometries, each paired with a min and a max string,
 * plus a support count. getSQLValue renders the same three arrays and the support as a ROW
 * literal. The support count is kept in both coordinates of a Point.
 */
package library.types.postgres;

import com.vividsolutions.jts.geom.Geometry;

import java.awt.Point;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import library.shape_types.CPatternType;
import library.shape_types.SimpleType;
import library.types.TranslationLibrary;

import org.postgis.PGgeometry;

public class CPattern extends library.types.CPattern {

	private static final long serialVersionUID = 1L;
	

	@Override
	public String getName() {
		return "C-PATTERN";
	}
	
	public CPattern() {
	}
	
	public CPattern(Pair<ArrayList<Pair<Geometry, Pair<String,String>>>, Point> d) {
		this.data = d;
	}

	@Override
	public TranslationLibrary buildUp(ResultSet rs, int columnId) throws Exception {
		try {
			 
			int support = 0;
			String[] t;
			ArrayList<Pair<String,String>> values = new ArrayList<Pair<String,String>>();
			
			String s = rs.getObject(columnId).toString();
			
			// Splits once where the geometry array closes; h[0] holds the geometries and h[1]
			// holds the min array, the max array and the support.
			String h[] = s.split("\"\"\\}\",",2);
			
			t = h[1].replaceAll("\\{", "").replaceAll("\\}", "").replaceAll("\"", "").split(",");
			// Once braces and quotes are stripped, the tokens are n mins, n maxes, then the
			// support with one trailing character. For t = [a,b,c,d,5)], n is 2, which gives pairs
			// (a,c) and (b,d), and the last token becomes support 5.
			for (int i=0;i<((t.length-1)/2);i++) {
				values.add(new Pair(t[i], t[i+((t.length-1)/2)]));
			}
			String e = t[t.length-1].substring(0, t[t.length-1].length()-1);
			support = Integer.valueOf(e);
			// Skips the first five characters, then splits the geometry texts.
			t = h[0].subSequence(5, h[0].length()).toString().split("\"\",\"\"");
			
			GeometryConverter gc = new GeometryConverter();

			CPattern c = new CPattern();
			c.data = new Pair<ArrayList<Pair<Geometry, Pair<String,String>>>, Point>();
			c.data.setFirst(new ArrayList<Pair<Geometry,Pair<String,String>>>());
			for (int i=0;i<t.length;i++) {
				// Only tokens starting with P become geometries, but each one takes values.get(i)
				// by its own token index.
				if(t[i].startsWith("P")) {
					c.data.getFirst().add(new Pair(gc.convert2JTS(new PGgeometry(t[i])), values.get(i)));
				}
			}
			c.data.setSecond(new Point(support, support));
			return c;

		} catch (Exception e) {
			// On a parse error, the stack trace is printed and buildUp returns null instead of
			// throwing.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getBindDbType() {
		return "cpattern";
	}

	@Override
	public String getSQLValue() {
		try {
		// For two entries the result is ROW('{"G1","G2"}','{a,b}','{c,d}',5), where G1 and G2 are
		// WKT texts and 5 is the x of the Point.
		String geometries = "'{\"";
		String min = "'{";
		String max = "'{";
		for (int i=0;i<data.getFirst().size();i++) {
			geometries += data.getFirst().get(i).getFirst().toText()+"\"";
			min += data.getFirst().get(i).getSecond().getFirst();
			max += data.getFirst().get(i).getSecond().getSecond();
			if (i!=data.getFirst().size() - 1) {
				min += ",";
				max += ",";
				geometries += ",\"";
			}
		}
		geometries += "}'";
		min += "}'";
		max += "}'";
		
		String r = "ROW(";
		r += geometries+","+min+","+max+","+data.getSecond().x;
		r += ")";
		return r;
		} catch (Exception e) {
			// Any exception, such as unset data, yields an empty string.
			return "";
		}
	}

	public Pair<ArrayList<Pair<Geometry,Pair<String,String>>>, Point> getUTab() {
		return data;
	}
	
	public void setData(Pair<ArrayList<Pair<Geometry,Pair<String,String>>>, Point> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "CPATTERN";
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
		return new CPatternType(this);
	}

	@Override
	public boolean checkCompatibility(String type, ResultSet obj, int col) {
		// Compatible only when the type name equals cpattern exactly; the column itself is not
		// read.
		if (this.getBindDbType().compareTo(type) == 0) return true;
		return false;
	}

}
