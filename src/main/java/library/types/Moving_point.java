/*
 * Abstract type named MOVING_POINT whose data nests three string lists per entry; getInstance
 * returns the PostGIS subclass.
 */
package library.types;

import java.util.ArrayList;

import library.types.postgres.Pair;

public abstract class Moving_point implements TranslationLibrary {

	public static final long serialVersionUID = 1L;

	public ArrayList<Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>>> data;
	
	@Override
	public String getName() {
		return "MOVING_POINT";
	}
	
	public static Moving_point getInstance() {
		return new library.types.postgres.Moving_point();
	}
}
