/*
 * Abstract type holding pairs of JGeometry pairs with string pairs, plus a Point; getInstance
 * returns the PostGIS subclass.
 */
package library.types;

import java.awt.Point;
import java.util.ArrayList;

import library.types.postgres.Pair;

import oracle.spatial.geometry.JGeometry;

public abstract class TPattern implements TranslationLibrary {

	public Pair<ArrayList<Pair<Pair<JGeometry,JGeometry>, Pair<String, String>>>, Point> data;
	
	public static TPattern getInstance() {
		return new library.types.postgres.TPattern();
	}

}
