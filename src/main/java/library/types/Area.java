/*
 * Abstract geometry type named GEOMETRY; getInstance always returns the PostGIS-backed subclass.
 */
package library.types;

import com.vividsolutions.jts.geom.Geometry;

public abstract class Area implements TranslationLibrary {
	
	public Geometry data;
	
	@Override
	public String getName() {
		return "GEOMETRY";
	}
	
	public static Area getInstance() {
    	return new library.types.postgres.Area();
    }

}
