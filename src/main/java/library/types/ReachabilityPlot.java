/*
 * Abstract type holding reachability plot entries plus a centroid; the constructor fills the
 * centroid through Moving_point.getInstance, so every instance starts with a PostGIS moving point.
 */
package library.types;

import java.util.ArrayList;

import library.types.postgres.ReachabilityPlotEntry;

public abstract class ReachabilityPlot implements TranslationLibrary {
	
	public ArrayList<ReachabilityPlotEntry> data;
	
	public Moving_point centroid;
	
	public ReachabilityPlot() {
		centroid = Moving_point.getInstance();
	}
	
	public static ReachabilityPlot getInstance() {
		return new library.types.postgres.ReachabilityPlot();
	}

	public ArrayList<ReachabilityPlotEntry> getData() {
		return data;
	}

	public void setData(ArrayList<ReachabilityPlotEntry> data) {
		this.data = data;
	}
	
}
