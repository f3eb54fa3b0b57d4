/*
 * Abstract type whose data is one string; getInstance returns the PostGIS subclass.
 */
package library.types;

public abstract class Sequence implements TranslationLibrary{

	public String data;
	
	public static Sequence getInstance() {
		return new library.types.postgres.Sequence();
	}

}
