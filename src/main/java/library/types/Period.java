/*
 * Abstract type holding two string lists in a Pair created empty; getInstance returns the PostGIS
 * subclass.
 */
package library.types;

import java.util.ArrayList;

import library.types.postgres.Pair;

public abstract class Period implements TranslationLibrary {

	public Pair<ArrayList<String>, ArrayList<String>> data = new Pair<>();
	
	public static Period getInstance() {
		return new library.types.postgres.Period();
	}

}
