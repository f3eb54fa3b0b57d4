/*
 * Abstract type holding string and Double pairs, starting empty; getInstance returns the PostGIS
 * subclass.
 */
package library.types;

import java.util.ArrayList;

import library.types.postgres.Pair;

public abstract class Clusters implements TranslationLibrary {

	public ArrayList<Pair<String, Double>> data = new ArrayList<>();
	
	public static Clusters getInstance() {
		return new library.types.postgres.Clusters();
	}

}
