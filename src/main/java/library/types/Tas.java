/*
 * Abstract type whose data is one string; getInstance returns the PostGIS subclass.
 */
package library.types;

public abstract class Tas implements TranslationLibrary {
	
	public String data;
	
	public static Tas getInstance() {
		return new library.types.postgres.Tas();
	}
	
}
