/*
 * Maps a distance-method name to a new trajectory distance object.
 */
package library.distance_functions;

public class DistanceFunctionFactory {
	
	
	public static AbstractMovingPointDistance getMethod(String distance_method, double esp)
	{
		// Upper-casing makes the match case-insensitive, so "trajectoryEnd" selects the same class
		// as "TRAJECTORYEND"; a null name throws here.
		distance_method=distance_method.toUpperCase();
		
		
		// compareTo equal to 0 means an exact match after upper-casing; names are tried in order
		// and the first match wins.
		if(distance_method.compareTo("TRAJECTORYEND")==0)
			return new Moving_point_Distance_End();
		if(distance_method.compareTo("TRAJECTORYSTART")==0)
			return new Moving_point_Distance_Start();
		if(distance_method.compareTo("TRAJECTORYSTARTSYNCH")==0)
			return new Moving_point_Start_Synch();
		if(distance_method.compareTo("TRAJECTORYENDSYNCH")==0)
			return new Moving_point_End_Synch();		
		if(distance_method.compareTo("TRAJECTORYDISTANCE") == 0) 
	    	return new Moving_point_Simple_Distance();
		if(distance_method.compareTo("TRAJECTORYDISTANCESYNCH") == 0) 
	    	return new Moving_point_Simple_Distance_Synch();
		
		if(distance_method.compareTo("TRAJECTORYSTARTEND") == 0) 
	    	return new Moving_point_Distance_Start_end();
		if(distance_method.compareTo("TRAJECTORYSTARTENDSYNCH") == 0) 
	    	return new Moving_point_Start_end_Synch();	    	
	    if(distance_method.compareTo("TRAJECTORYINCLUSION") == 0) 
	    	return new Moving_point_Distance_Inclusion_Synch();
	    if(distance_method.compareTo("TRAJECTORYINCLUSIONSYNCH") == 0) 
	    	return new Moving_point_Distance_Inclusion_point_to_point();
	    if(distance_method.compareTo("TRAJECTORYSTARTENDNOTORIENTED") == 0) 
	    	return new Moving_point_Distance_Start_end_unoriented();
		
		// An unrecognised name yields null, so callers must check before calling distance.
		return null;
	}

}
