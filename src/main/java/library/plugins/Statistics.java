/*
 * Computes per-trajectory statistics into a temporary "_stats" table, then builds the requested
 * distribution from it with one SQL query and drops the temporary table. execute walks the data
 * source rows, turning column 2 into a moving object and column 1 into the id. storeInfo buffers
 * one row per trajectory and flushes batches above Static.COMMIT_SIZE. The TYPE parameter picks
 * which grouping query fills the destination table. setGuiChannel must be called before execute,
 * which reports progress through it.
 */
package library.plugins;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import library.shape_types.MovingObjectType;
import library.types.Moving_point;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.Query;
import system.rabbit.Guichannel;

public class Statistics implements GenericPlugin{

	private ArrayList <Object[]> result=new ArrayList <Object[]> ();
	private Object[] rm=new Object[6];
	private String tableName;
	private DBManager db;
	private Hashtable <String,Object> params;
	
	private ResultSet data;
	private Guichannel gch;
	
	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params=params;
		this.db=(DBManager)params.get("*DBMANAGER");
		this.tableName=(String)params.get("*DESTINATION");
		// The row cursor comes from the "*DATASOURCE" query; storeInfo reads the id from its
		// current row.
		this.data=((Query)params.get("*DATASOURCE")).res;
	}

	
	@Override
	public void execute() throws Exception {
	
		boolean first=true;
		
		gch.progress(10);
		
		while (data.next()){
						
			MovingObjectType mo=(MovingObjectType)Moving_point.getInstance().buildUp(data, 2).getShape();
		
			storeInfo(mo, first,tableName+"_stats");
		
			first=false;
		}
		
		db.setNewBuffer(result.toArray());
		db.storeData(tableName+"_stats");
		
		gch.progress(50);
		
		String type=(String)params.get("TYPE");
		String query="";
		// Each TYPE selects one GROUP BY query over the stats table; speed buckets are whole
		// meters per second, since length is in meters and duration in seconds.
		if (type.compareTo("DISTRIBUTION_OF_LENGTHS")==0){
			query="Select length,count(*) from "+tableName+"_stats"+" group by length";
		}
		if (type.compareTo("DISTRIBUTION_OF_SPEEDS")==0){
			query="Select FLOOR(length/duration) as speed, count(*) from "+tableName+"_stats"+" group by FLOOR(length/duration)";
		}
		if (type.compareTo("DISTRIBUTION_OF_DURATIONS")==0){
			query="Select duration, count(*) from "+tableName+"_stats"+" group by duration";
		}
		
		if (type.compareTo("TEMPORAL_DISTRIBUTION_HOUR")==0){
			query="Select EXTRACT(HOUR FROM time_start) as hour, count(*) from "+tableName+"_stats"+" group by EXTRACT(HOUR FROM time_start)";
		}
		if (type.compareTo("TEMPORAL_DISTRIBUTION_DOW")==0){
			query="Select EXTRACT(DOW FROM time_start) as week, count(*) from "+tableName+"_stats"+" group by EXTRACT(DOW FROM time_start)";
		}
		if (type.compareTo("TEMPORAL_DISTRIBUTION_DOY")==0){
			query="Select EXTRACT(DOY FROM time_start) as day, count(*) from "+tableName+"_stats"+" group by EXTRACT(DOY FROM time_start)";
		}
		if (type.compareTo("TEMPORAL_DISTRIBUTION_PERIODS")==0){
			// PERIODS holds SQL text for a subquery with id and object columns. A trajectory
			// counts for a period when its span from time_start to time_end overlaps the period
			// from its timepoint to timepoint plus duration, compared in epoch seconds.
			String periods=(String)params.get("PERIODS");
						
			query="Select p.id, count(*) from "+tableName+"_stats"+" s, (" +periods+") p WHERE " +
					"extract(epoch from time_end) >= extract(epoch from (p.object).timepoint) " +
					"AND extract(epoch from time_start) <= extract(epoch from (p.object).timepoint)+(p.object).duration " +
					"group by p.id";
		}

		// The result table is created from the query before the stats table it reads from is
		// dropped.
		db.execQueryDirect("CREATE TABLE "+tableName
				+" AS "+query);
		db.execQueryDirect("DROP TABLE "+tableName+"_stats");
		
	}


	private void storeInfo(MovingObjectType mo, boolean first, String table) throws SQLException, IOException {
		// The stats table is created once, on the first trajectory.
		if(first){
			db.initStore(table, "(id "+Static.text+", "+
					"n_points "+Static.numeric+", "+
					"length "+Static.numeric+", "+
					"duration "+Static.numeric+", "+
					"time_start "+Static.date+", "+
					"time_end "+Static.date+")");
		}
		rm=getStatisticsFor(mo, this.data.getString(1));
		result.add(rm);
			
        if(result.size()> Static.COMMIT_SIZE){
			db.setNewBuffer(result.toArray());
			db.storeData(table);
			result=new ArrayList <Object[]> ();
			System.gc();
		}
			
	}

	/**
	 * Builds one row: the quoted id, the point count (segments plus one), the length in meters and
	 * the duration in seconds. The start and end times come from the first start time and the last
	 * end time, wrapped with Static.to_date.
	 */
	public static Object[] getStatisticsFor(MovingObjectType mo, String idt) throws SQLException{
		Object[] rm=new Object[6];
		
		rm[0]="'"+escapeLiteral(idt)+"'";
		rm[1]=mo.segments.size()+1;
		rm[2]=computeLength(mo);
		rm[3]=computeDuration(mo);
		SimpleDateFormat d=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		rm[4]=Static.to_date+"('"+d.format(mo.times1.get(0).getTime())+"','YYYY-MM-DD HH24:mi:ss')";
		rm[5]=Static.to_date+"('"+d.format(mo.times2.get(mo.times2.size()-1).getTime())+"','YYYY-MM-DD HH24:mi:ss')";
	
		return rm;
	}
	
	private static String escapeLiteral(String s) {
		return String.valueOf(s).replace("'", "''");
	}
	
	/**
	 * Sums only the time of each segment, so a gap between one segment's end and the next one's
	 * start is not counted; segments of 10 s and 20 s give 30.
	 */
	public static double computeDuration(MovingObjectType mo) {
		double tot=0;
		for (int i=0;i<mo.times1.size();i++){
			double d=(mo.times2.get(i).getTimeInMillis()-mo.times1.get(i).getTimeInMillis())/1000.0;			
			tot+=d;
		}
		return tot;
	}

	/**
	 * Each segment's ends are read as latitude y and longitude x, and the miles result is scaled
	 * by 1609 and rounded to float precision. One degree of latitude along a meridian gives about
	 * 69.09 miles, about 111,170 m.
	 */
	public static double computeLength(MovingObjectType mo){
		
		double tot=0;
		
		for (int i=0;i<mo.segments.size();i++){
			double lat1=mo.segments.get(i).y1;		
			double lng1=mo.segments.get(i).x1;
			
			double lat2=mo.segments.get(i).y2;		
			double lng2=mo.segments.get(i).x2;
			
			// haversine distance, earth radius in miles
			 double earthRadius = 3958.75;
		     double dLat = Math.toRadians(lat2-lat1);
		     double dLng = Math.toRadians(lng2-lng1);
		     double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
		                Math.sin(dLng/2) * Math.sin(dLng/2);
		     double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		     double dist = earthRadius * c;
		     
		     int meterConversion = 1609;

		     double distance=new Float(dist * meterConversion).doubleValue();
			
		     tot+=distance;		     
		}
		
		return tot;	
	}
	
	@Override
	public void storeResult() throws Exception {
		
	}

	@Override
	public ArrayList<String> getParameters() {
		return null;
	}


	@Override
	public void setGuiChannel(Guichannel gch) {
		this.gch=gch;		
	}

	@Override
	public ArrayList<String> getTablesResult() {
		ArrayList<String> list=new ArrayList <String> ();
		list.add(tableName+"_stats");
		return list;
	}
	
	
}
