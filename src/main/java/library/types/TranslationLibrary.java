/*
 * Contract for each database value type: build an instance from a result-set column, render itself
 * as SQL, report its names and shape, and check whether a column matches it.
 */
package library.types;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Statement;

import library.shape_types.SimpleType;

/**
 * Generic interface for the database types
 */
public interface TranslationLibrary extends Serializable{

	public TranslationLibrary buildUp(final ResultSet rs, final int columnId) throws Exception;
	public String getBindDbType();
	public String getSQLValue();
	public boolean Materialize(Statement st, String id, String taskId);
	public boolean InitializeTable(Statement st, String task);
	public String getName();
	public SimpleType getShape();
	public boolean checkCompatibility(String type, ResultSet obj, int col);

	public String toString();

}
