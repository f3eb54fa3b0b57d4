/*
 * Wraps a plain text column value for the Tas shape: buildUp copies the row's string and getShape
 * hands it to TasType. The type never creates tables and gives no SQL literal.
 */
package library.types.postgres;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import library.shape_types.SimpleType;
import library.shape_types.TasType;
import library.types.TranslationLibrary;

/**
 * Tas type, stored as text starting with "TAS:".
 *
 */
public class Tas extends library.types.Tas{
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
	public TranslationLibrary buildUp(ResultSet rs, int columnId)  throws Exception{
		Tas s=new Tas();
		s.data=rs.getString(columnId);
		return s;
	}

	@Override
	public String getBindDbType() {
		return "text";
	}

	@Override
	public String getName() {
		return "Tas";
	}

	@Override
	public String getSQLValue() {
		return null;
	}

	String data;
	
	@Override
	public SimpleType getShape() {
		return new TasType(data);
	}

	@Override
	public boolean checkCompatibility(String type, ResultSet obj, int col) {
		try{
			if(getBindDbType().compareTo(type)==0 && obj.getString(col)!=null && obj.getString(col).startsWith("TAS:"))return true;
		}catch(SQLException e){
			return false;
		}
		return false;
	}

}
