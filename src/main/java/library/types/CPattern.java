/*
 * Abstract type holding geometries paired with string pairs, plus a Point; getInstance returns the
 * PostGIS subclass.
 */
package library.types;

import com.vividsolutions.jts.geom.Geometry;

import java.awt.Point;
import java.util.ArrayList;

import library.types.postgres.Pair;

public abstract class CPattern implements TranslationLibrary {

	
	public Pair<ArrayList<Pair<Geometry, Pair<String,String>>>, Point> data;
	
    public static CPattern getInstance() {
    	return new library.types.postgres.CPattern();
    }
}
