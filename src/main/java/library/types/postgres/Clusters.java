/*
 * Converts a cluster column between its text form and a list of ids. buildUp pairs each id with a
 * Double set to zero, and getSQLValue ignores that Double when writing the ids back.
 */
package library.types.postgres;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import library.shape_types.ClusterType;
import library.shape_types.SimpleType;
import library.types.TranslationLibrary;

public class Clusters extends library.types.Clusters {

	@Override
	public String getName() {
		return "CLUSTER";
	}
	
	public ArrayList<Pair<String, Double>> getData() {
		return data;
	}

	@Override
	public TranslationLibrary buildUp(ResultSet rs, int columnId)
			throws Exception {
		ArrayList<Pair<String, Double>> d = new ArrayList<>();
		String s = rs.getObject(columnId).toString();
		// Removes only the first parenthesis and the first brace of each kind, so ("{a,b}")
		// becomes "a,b" and, once quotes are stripped, splits into ids a and b.
		s = s.replaceFirst("\\(", "");
		s = s.replaceFirst("\\{", "");
		s = s.replaceFirst("\\}", "");
		s = s.replaceFirst("\\)", "");
		String[] array = s.replace("\"", "").split(",");
				
		for (int i=0;i<array.length;i++) {
			d.add(new Pair(array[i], new Double(0)));
		}
		Clusters c = new Clusters();
		c.setData(d);
		return c;
	}
	
	private void setData(ArrayList<Pair<String, Double>> d) {
		data = d;
	}

	@Override
	public String getBindDbType() {
		return "cluster";
	}

	@Override
	public String getSQLValue() {
		// Writes only the ids: ids a and b give ROW('{"a","b"}'), and an empty list gives
		// ROW('{""}').
		String s = "ROW('{\"";
		for (int i=0;i<data.size();i++) {
			if (i!=0)
				s += "\",\"";
			s += data.get(i).getFirst();
		}
		s += "\"}')";
		return s;
	}

	@Override
	public String toString() {
		return "Clusters";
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
		return new ClusterType(this);
	}

	@Override
	public boolean checkCompatibility(String type, ResultSet obj, int col) {
		// Compares only the type name, case-sensitively, against cluster.
		if (this.getBindDbType().compareTo(type) == 0) return true;
		return false;
	}

}
