/*
 * Wraps a text column value as the sequence data. buildUp copies the column string into a new
 * Sequence, and getShape hands that string to SequenceType. checkCompatibility accepts a column
 * only when the bind type is "text" and the value starts with "SEQ:".
 */
package library.types.postgres;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import library.shape_types.SequenceType;
import library.shape_types.SimpleType;
import library.types.TranslationLibrary;

public class Sequence extends library.types.Sequence {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean InitializeTable(Statement st, String name) {
		return false;
	}

	@Override
	public boolean Materialize(Statement st, String name, String id) {
		return false;
	}

	@Override
	public TranslationLibrary buildUp(final ResultSet rs, final int columnId) throws Exception {
		Sequence s = new Sequence();
		// A SQL NULL column gives null data.
		s.data = rs.getString(columnId);
		return s;
	}

	public String getBindDbType() {
		return "text";
	}

	public String getName() {
		return "Sequence";
	}

	public String getSQLValue() {
		return null;
	}

	@Override
	public SimpleType getShape() {
		return new SequenceType(data);
	}

	@Override
	public boolean checkCompatibility(String type, ResultSet obj, int col) {
		try {
			// Besides the type being "text", the value must start with "SEQ:". A NULL value or a
			// SQLException while reading yields false.
			if(getBindDbType().compareTo(type) != 0 || obj.getString(col) == null || !obj.getString(col).startsWith("SEQ:"))
				return false;
			else
				return true;
		} catch (SQLException e) {
			return false;
		}		
	}
}
