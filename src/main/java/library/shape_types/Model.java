/*
 * Declares the single entails check that every model implements.
 */
package library.shape_types;

import java.util.Hashtable;

/**
 * Interface for models
 * 
 */
public interface Model {

	boolean entails(Data obj, String id,
			Hashtable<String, Object> otherParams);

}
