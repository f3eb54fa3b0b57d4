/*
 * Reads each source row, detects the kind of value in column 2, and buffers a statistics row for
 * that kind keyed by the column 1 id. setParams must run first to bind the database manager, the
 * destination table and the source query; execute then drives the loop. The first row's kind sets
 * the destination schema through initStore. The buffer is flushed once it grows past
 * Static.COMMIT_SIZE, and the rest is written at the end of execute.
 */
package others;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import library.plugins.GenericPlugin;
import library.shape_types.AreaType;
import library.shape_types.ClusterType;
import library.shape_types.MovingObjectType;
import library.shape_types.PeriodType;
import library.shape_types.TPatternType;
import library.types.Area;
import library.types.Clusters;
import library.types.Moving_point;
import library.types.Period;
import library.types.TPattern;
import library.types.TranslationLibrary;
import library.types.postgres.TranslationUtils;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.Query;
import system.rabbit.Guichannel;

import utility.converters.Utils;

/**
 *  Computes per-row statistics of moving points, T-patterns, periods, areas and clusters
 *  and stores them in the destination table
 *
 */
public class StatTransformation implements GenericPlugin {
	/**
	 * Holds rows waiting to be written; every storeInfo variant appends here and replaces the list
	 * after a flush.
	 */
	private ArrayList<Object[]> result=new ArrayList<Object[]>();
	private Object[] rm=new Object[6];
	private String tableName;
	private DBManager db;
	private Hashtable<String, Object> params;
	private ResultSet data;
	private Query query;
	
	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {
			this.params=params;
			db=(DBManager) (params.get("*DBMANAGER"));
			tableName=(String) params.get("*DESTINATION");
			data=((Query)params.get("*DATASOURCE")).res;
			query=((Query)params.get("*DATASOURCE"));
	}

	@Override
	public void execute() throws Exception {
		boolean first=true;
		boolean complex=false;
		// tryToFit only identifies the type of column 2; the value is rebuilt from that type's
		// instance so its shape can be cast to the specific shape class.
		while(data.next()){
			TranslationLibrary obj = TranslationUtils.tryToFit(query, 2);
			if(obj instanceof Moving_point){
				MovingObjectType mo=(MovingObjectType) Moving_point.getInstance().buildUp(data, 2).getShape();
				storeInfo(mo,first);
			}
			if(obj instanceof TPattern){
				TPatternType mo=(TPatternType) TPattern.getInstance().buildUp(data, 2).getShape();
				storeInfo(mo,first);
			}
			if(obj instanceof Period){
				PeriodType mo=(PeriodType) Period.getInstance().buildUp(data, 2).getShape();
				storeInfo(mo,first);
			}
			if(obj instanceof Area){
				AreaType mo=(AreaType) Area.getInstance().buildUp(data, 2).getShape();
				storeInfo(mo,first);
			}
			if(obj instanceof Clusters){
				ClusterType mo=(ClusterType) Clusters.getInstance().buildUp(data, 2).getShape();
				storeInfo(mo,first);
				complex=true;
			}
			// Cleared after the first row whatever its kind, so initStore runs only if that row is
			// one of the handled kinds.
			first=false;
		}
		db.setNewBuffer(result.toArray());
		// Cluster rows are written with the complex flag, the same way as the flushes inside the
		// cluster variant.
		if(complex)db.storeData(tableName,complex);else db.storeData(tableName);
	}
	
	
	private void storeInfo(ClusterType mo, boolean first) throws Exception {
			// Besides the id and the object count, each row holds a Moving_point built from the
			// centroid data, and a Moving_point instance goes to initStore with the column list.
			if(first)db.initStore(tableName, "(id ".concat(Static.text)+", n_objects "+(Static.numeric),Moving_point.getInstance());
			Object[] r=new Object[3];
			r[0]=quoteLiteral(data.getString(1));
			r[1]=mo.data.size();
			Moving_point t=Moving_point.getInstance();
			t.data=mo.centroid.data;
			r[2]=t;
			result.add(r);
			if(result.size()>Static.COMMIT_SIZE){
				db.setNewBuffer(result.toArray());
				db.storeData(tableName,true);
				result=new ArrayList<Object[]>();
				System.gc();
			}
	}

	private void storeInfo(AreaType mo, boolean first) throws SQLException, IOException {
		if(first)db.initStore(tableName, "(id ".concat(Static.text)+", lon "+(Static.numeric)+", lat "+Static.numeric + ", h "+Static.numeric + ", w "+Static.numeric + ", hm "+Static.numeric + ", wm "+Static.numeric+")");
		Object[] r=new Object[7];
		r[0]=quoteLiteral(data.getString(1));
		// All four values come from the bounding box of the first region only; r[5] and r[6] are
		// r[3] and r[4] run through Utils.angleToDist.
		r[1]=mo.regions.get(0).getBounds2D().getX();
		r[2]=mo.regions.get(0).getBounds2D().getY();
		r[3]=mo.regions.get(0).getBounds2D().getWidth();
		r[4]=mo.regions.get(0).getBounds2D().getHeight();
		r[5]=Utils.angleToDist((Double)r[3]);
		r[6]=Utils.angleToDist((Double)r[4]);
		result.add(r);
		if(result.size()>Static.COMMIT_SIZE){
			db.setNewBuffer(result.toArray());
			db.storeData(tableName);
			result=new ArrayList<Object[]>();
			System.gc();
		}
	}
	
	private void storeInfo(PeriodType mo, boolean first) throws SQLException, IOException {
		if(first)db.initStore(tableName, "(id ".concat(Static.text)+", sec_length "+(Static.numeric)+")");
		Object[] r=new Object[2];
		r[0]=quoteLiteral(data.getString(1));
		// The stored value is end minus begin in seconds.
		r[1]=new Long(new Long(mo.end.getTimeInMillis())-new Long(mo.begin.getTimeInMillis()))/1000;
		result.add(r);
		if(result.size()>Static.COMMIT_SIZE){
			db.setNewBuffer(result.toArray());
			db.storeData(tableName);
			result=new ArrayList<Object[]>();
			System.gc();
		}
	}
	
	private void storeInfo(TPatternType mo, boolean first) throws SQLException, IOException {
		if(first)db.initStore(tableName, "(id ".concat(Static.text)+", n_regions "+(Static.numeric)+", support "+Static.numeric+", spatial_hash "+Static.text+")");
		Object[] r=new Object[4];
		r[0]=quoteLiteral(data.getString(1));
		r[1]=mo.regions.size();
		r[2]=mo.support;
		String s="";
		for(int i=0; i<mo.regions.size();i++){
			s+=mo.regions.get(i).getX();
			s+=mo.regions.get(i).getY();
			s+=mo.regions.get(i).getWidth();
			s+=mo.regions.get(i).getHeight();
		}
		// String.hashCode of every region's x, y, width and height concatenated in order, so
		// identical region sequences hash alike.
		r[3]=s.hashCode();
		result.add(r);
		if(result.size()>Static.COMMIT_SIZE){
			db.setNewBuffer(result.toArray());
			db.storeData(tableName);
			result=new ArrayList<Object[]>();
			System.gc();
		}
	}
	
	private void storeInfo(MovingObjectType mo, boolean first) throws SQLException, IOException {
		if(first)db.initStore(tableName, "(id ".concat(Static.text)+", "+"n_points "+(Static.numeric)+", "+"length "+Static.numeric+", "+"duration "+Static.numeric+", "+"time_start "+Static.date+", "+"vsp "+Static.numeric+")");
		// The returned array is also kept in the rm field.
		rm=getStatisticsFor(mo,data.getString(1));
		result.add(rm);
		if(result.size()>Static.COMMIT_SIZE){
			db.setNewBuffer(result.toArray());
			db.storeData(tableName);
			result=new ArrayList<Object[]>();
			System.gc();
		}
	}
	/**
	 * The row holds the quoted id, the segment count plus one as the point count, the length in
	 * meters, the duration in seconds, a to_date SQL expression for the first start time, and the
	 * summed vsp.
	 */
	public static Object[] getStatisticsFor(MovingObjectType mo, String idt) throws SQLException {
		Object[] rm=new Object[6];
		rm[0]=quoteLiteral(idt);
		rm[1]=(mo.segments.size()+1);
		rm[2]=computeLength(mo);
		rm[3]=computeDuration(mo);
		SimpleDateFormat d=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Produces SQL text, not a date value: the first start time is formatted and passed with
		// the matching pattern to Static.to_date.
		rm[4]=Static.to_date+"(\'"+d.format(mo.times1.get(0).getTime())+"\',"+"\'"+"YYYY-MM-DD HH24:mi:ss"+"\'"+")";
		rm[5]=computeVsp(mo);
		return rm;
	}
	
	/**
	 * Wraps the value in single quotes and doubles any inside it, e.g. it's becomes 'it''s'; null
	 * becomes the quoted text null.
	 */
	private static String quoteLiteral(String value) {
		return "'"+String.valueOf(value).replace("'", "''")+"'";
	}
	
	
	public static Object computeVsp(MovingObjectType mo) {
		double tot=0;
		
		// For each segment, the haversine distance in miles (radius 3958.75) times 1609 gives
		// meters l, and d is the segment's time span in seconds. Then v = l/d and ac = v/d. A zero
		// span makes vsp infinite or NaN, which counts as 0.
		for(int i=0;i<mo.segments.size();i++){
			
			double lat1=mo.segments.get(i).y1;  
			double lng1=mo.segments.get(i).x1;  
			double lat2=mo.segments.get(i).y2;  
			double lng2=mo.segments.get(i).x2;  

			double earthRadius = 3958.75;
			double dLat = Math.toRadians(lat2-lat1);
			double dLng = Math.toRadians(lng2-lng1);
			double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
			   Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
			   Math.sin(dLng/2) * Math.sin(dLng/2);
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
			double dist = earthRadius * c;
			
			int meterConversion = 1609;

			double l= new Double(dist * meterConversion);
			double d=(mo.times2.get(i).getTimeInMillis()-mo.times1.get(i).getTimeInMillis())/1000.;
			double v=l/d;
			double ac=v/d;
			Double vsp=v*(1.1*ac+0.132)+ 0.000302*Math.pow(v, 3.);
			if(vsp.isInfinite())vsp=new Double(0);
			if(vsp.isNaN())vsp=new Double(0);
			tot+=vsp;
		}
		return tot;
	}
	public static double computeDuration(MovingObjectType mo) {
		double tot=0;
		// Sums times2 minus times1 at each index of times1, in seconds with fractions kept.
		for(int i=0;i<mo.times1.size();i++){
			double d=(mo.times2.get(i).getTimeInMillis()-mo.times1.get(i).getTimeInMillis())/1000.;
			tot+=d;
		}
		return tot;
	}
	public static double computeLength(MovingObjectType mo) {
		double tot=0;
		// Uses the same per-segment haversine distance as computeVsp, but rounds each term through
		// float before adding it.
		for(int i=0;i<mo.segments.size();i++){
			
			double lat1=mo.segments.get(i).y1;  
			double lng1=mo.segments.get(i).x1;  
			double lat2=mo.segments.get(i).y2;  
			double lng2=mo.segments.get(i).x2;  

			double earthRadius = 3958.75;
			double dLat = Math.toRadians(lat2-lat1);
			double dLng = Math.toRadians(lng2-lng1);
			double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
					   Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
					   Math.sin(dLng/2) * Math.sin(dLng/2);
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
			double dist = earthRadius * c;
			
			int meterConversion = 1609;

			tot+=new Float(dist * meterConversion).doubleValue();
		}
		return tot;
	}



	/**
	 * Left empty because execute and storeInfo already do all the writing.
	 */
	@Override
	public void storeResult() throws Exception {
		
	}

	/**
	 * No parameter list or result tables are reported; both getters return null.
	 */
	@Override
	public ArrayList<String> getParameters() {
		return null;
	}
	@Override
	public ArrayList<String> getTablesResult() {
		return null;
	}

	@Override
	public void setGuiChannel(Guichannel gch) {
		
	}

}
