/*
 * Abstract type holding member strings plus a centroid, time, radius and period; getInstance
 * returns the PostGIS subclass.
 */
package library.types;

import java.util.ArrayList;

public abstract class Flock implements TranslationLibrary {
	
	public ArrayList<String> data;
	
	public Moving_point base;
	public Double time_g;
	public Double radius;
	public Period period;
	
	public static Flock getInstance() {
    	return new library.types.postgres.Flock();
    }
	
	

}
