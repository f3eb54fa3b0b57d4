/*
 * Holds shared constants and the registry of type prototypes. inizialize builds one PostGIS-backed
 * instance per type in a fixed order and replaces tranlationLibraryTypes with them. Until it is
 * called, the array has ten null slots.
 */
package library.types;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Static {
	public static final int SERVER_PORT = 4455;
	public static int infinity = 9999;
	private static Logger log = Logger.getLogger(Static.class);

	public static TranslationLibrary[] tranlationLibraryTypes = new TranslationLibrary[10];

	public static void inizialize() {
		ArrayList<TranslationLibrary> r = new ArrayList<TranslationLibrary>();
		r.add(Area.getInstance());
		r.add(Clusters.getInstance());
		r.add(TPattern.getInstance());
		r.add(Flock.getInstance());
		r.add(Moving_point.getInstance());
		r.add(Period.getInstance());
		r.add(Sequence.getInstance());
		r.add(Tas.getInstance());
		r.add(ReachabilityPlot.getInstance());
		r.add(CPattern.getInstance());
		
		tranlationLibraryTypes = r.toArray(new TranslationLibrary[r.size()]);
	}
	
	
}
