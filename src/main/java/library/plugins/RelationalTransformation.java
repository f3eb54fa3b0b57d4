/*
 * Copies the rows of a query result into a destination table in relational form, writing one
 * record per element of each shape read from column 2. setParams must run first, since it takes
 * the database manager, the target table name and the source query from the parameter table.
 * execute then moves the shared cursor to its first row and asks TranslationUtils which shape type
 * the query holds. It builds that shape and passes it to the matching storeInfo overload. Each
 * overload declares its own columns, walks the cursor, and buffers records that it flushes
 * whenever the buffer passes Static.COMMIT_SIZE, then once more at the end.
 */
package library.plugins;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import library.shape_types.AreaType;
import library.shape_types.CPatternType;
import library.shape_types.ClusterType;
import library.shape_types.FlockType;
import library.shape_types.MovingObjectType;
import library.shape_types.SequenceType;
import library.shape_types.TasType;
import library.types.CPattern;
import library.types.Clusters;
import library.types.Flock;
import library.types.Moving_point;
import library.types.Sequence;
import library.types.Tas;
import library.types.TranslationLibrary;
import library.types.postgres.ReachabilityPlot;
import library.types.postgres.ReachabilityPlotEntry;
import library.types.postgres.TranslationUtils;

import org.apache.log4j.Logger;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.Query;
import system.rabbit.Guichannel;

import utility.converters.Utils;

public class RelationalTransformation implements GenericPlugin{
	

	Logger log = Logger.getLogger(RelationalTransformation.class);
	
	/**
	 * Filled together by setParams; data is the single cursor that execute and every storeInfo
	 * overload advance, so its position carries from one to the next.
	 */
	private Hashtable<String,Object> params;
	private DBManager db;
	private String tableName;
	private ResultSet data;
	private Query query;

	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params=params;
		db=(DBManager)params.get("*DBMANAGER");
		tableName=(String)params.get("*DESTINATION");
		// The cursor and query come from the same *DATASOURCE object; tryToFit later inspects
		// query while the overloads read from data.
		data=((Query)params.get("*DATASOURCE")).res;
		query=(Query)params.get("*DATASOURCE");
		
	}

	@Override
	public void execute() throws Exception {
		try{
			// Sets up the table with just the id column; each storeInfo overload then calls
			// initStore again on the same table with its full column list.
			db.initStore(tableName,"(id "+Static.text+")");
			boolean first=true;
				// Puts the cursor on the first row; the overloads' do-while loops handle this row
				// before their first call to next.
				data.next();
			// Column 2 holds the shape to classify; column 1 holds the id that is copied into
			// every output record.
			TranslationLibrary obj =TranslationUtils.tryToFit(query, 2);	
			if(obj instanceof Moving_point){
				// The moving-point, cluster and flock overloads use this prebuilt shape for the
				// first row instead of building it again.
				MovingObjectType mo=(MovingObjectType)Moving_point.getInstance().buildUp(data, 2).getShape();
				
					storeInfo(mo, db, first);
			}
			
			if(obj instanceof Clusters){
				ClusterType mo=(ClusterType)Clusters.getInstance().buildUp(data, 2).getShape();
					storeInfo(mo, db, first);
			}
			// Unlike the others, the plot overload does not loop over the cursor, so only the plot
			// built from the current row is stored.
			if(obj instanceof ReachabilityPlot){
				ReachabilityPlot plot=(ReachabilityPlot)ReachabilityPlot.getInstance().buildUp(data, 2);
					storeInfo(plot, db, first);
			}
			if(obj instanceof Flock){
				FlockType shape=(FlockType)Flock.getInstance().buildUp(data, 2).getShape();
				storeInfo(shape, db, first);
			}
			if(obj instanceof Tas){
				TasType shape=(TasType)Tas.getInstance().buildUp(data, 2).getShape();
				storeInfo(shape, db, first);
			}
			if(obj instanceof CPattern){
				CPatternType shape=(CPatternType)CPattern.getInstance().buildUp(data, 2).getShape();
				storeInfo(shape, db, first);
			}
			if(obj instanceof Sequence){
				SequenceType shape=(SequenceType)Sequence.getInstance().buildUp(data, 2).getShape();
				storeInfo(shape, db, first);
			}
		}catch(Exception ex){
			
			throw ex;
			
		}
		
		
		
	}
	
	/**
	 * Writes one record per region of each row's pattern, drawing id, geometry, itemset and value
	 * from index i of the parallel lists regions, itemset and values. Those lists must be at least
	 * as long as regions.
	 */
	private void storeInfo(CPatternType shape, DBManager db, boolean first) throws Exception {
		try{
			db.initStore(tableName,"(id "+Static.text+", region GEOMETRY, itemset "+ Static.numeric +", value "+Static.numeric+")");
			String id="";
			ArrayList<Object[]> result=new ArrayList<Object[]>();
				do{
					// Every row, including the first, is built here from the cursor; the shape
					// argument is not read.
					id=quote(data.getString(1));
					CPatternType c=(CPatternType)CPattern.getInstance().buildUp(data, 2).getShape();
					for(int i = 0;i<c.regions.size();i++){
						Object[] rec=new Object[4];
						rec[0]=id;
						AreaType at=new AreaType(c.regions.get(i));
						// Wraps the region in an AreaType so it can supply the SQL literal for the
						// GEOMETRY column.
						rec[1]= at.getTranslationLibray().getSQLValue();
						rec[2]=c.itemset.get(i);
						rec[3]=c.values.get(i);
						result.add(rec);
						
						// The buffer is flushed once it holds COMMIT_SIZE plus one records and is
						// then replaced by an empty list, so memory stays bounded on large
						// results.
						if (result.size()>Static.COMMIT_SIZE){
							db.setNewBuffer(result.toArray());
							db.storeData(tableName);
							result=new ArrayList<Object[]>();
							System.gc();
						}
						
						
					}
					
				
			}while(data.next());
			// Flushes the remainder, which can be empty when the last add triggered a flush.
			db.setNewBuffer(result.toArray());
			db.storeData(tableName);
			
		}catch(Exception e){
			e.printStackTrace();
			log.error("", e);
			throw e;
		}
		
	}

	/**
	 * Writes one record per item, tagged with the index of its itemset within the sequence.
	 */
	private void storeInfo(SequenceType shape, DBManager db, boolean first) throws Exception {
		try{
			Integer min_size=0;
			// MIN_SIZE is optional; with the default 0 every sequence passes the size test below.
			if(params.containsKey("MIN_SIZE")){
				min_size=Integer.valueOf(params.get("MIN_SIZE").toString());
			}
			ArrayList<Object[]> result=new ArrayList<Object[]>();
			db.initStore(tableName,"(id "+Static.text+", itemset "+ Static.numeric +", item "+Static.text+")");
			do {
				SequenceType c=(SequenceType)Sequence.getInstance().buildUp(data, 2).getShape();
				String id=quote(data.getString(1));
				c.setId(id);
				List<Set> s=c.getPlainSeq(true);
				// Sequences with fewer itemsets than MIN_SIZE are skipped entirely, so a MIN_SIZE
				// of 3 drops a two-itemset sequence.
				if(s.size()>=min_size){
					for(int i=0;i<s.size();i++){
						// Null itemsets write nothing, but the next itemset still keeps its own
						// index i.
						if(s.get(i)!=null){
							Iterator<String> itr=s.get(i).iterator();
							while(itr.hasNext()){
								String v=itr.next();
								Object[] rec=new Object[3];
								rec[0]=id;
								rec[1]=i;
								rec[2]=quote(v);
								result.add(rec);
								if (result.size()>Static.COMMIT_SIZE){
									db.setNewBuffer(result.toArray());
									db.storeData(tableName);
									result=new ArrayList<Object[]>();
									System.gc();
								}
							}
						}
					}


				}


			}while(data.next());
			db.setNewBuffer(result.toArray());
			db.storeData(tableName);
		}catch(Exception e){
			log.error("", e);
			throw e;
		}
	}

	/**
	 * Writes one record per pattern item, with its position as progressive and the time bounds of
	 * the interval that follows it.
	 */
	private void storeInfo(TasType shape, DBManager db, boolean first) throws Exception {
		try{
			ArrayList<Object[]> result=new ArrayList<Object[]>();
			db.initStore(tableName,"(id "+Static.text+", progressive "+ Static.numeric +", item "+Static.text +", min_time "+ Static.numeric +", max_time "+ Static.numeric +")");
			String id="";
			int order=0;
				do{
					TasType c=(TasType)Tas.getInstance().buildUp(data, 2).getShape();
					id=quote(data.getString(1));
					for(int i=0;i<c.pattern.size();i++){
						Object[] rec=new Object[5];
						
						rec[0]=id;
						rec[1]=i;
						rec[2]=quote(c.pattern.get(i));
						// A pattern of n items has n minus 1 intervals, so with 3 items, records 0
						// and 1 take times.get(0) and times.get(1) while record 2 gets minus 1 in
						// both columns.
						if(i!=c.pattern.size()-1){
							rec[3]=Double.valueOf(c.times.get(i).getFirst());
							rec[4]=Double.valueOf(c.times.get(i).getSecond());
						}else{
							// the last item has no following time interval
							rec[3]=-1;
							rec[4]=-1;
						}
						result.add(rec);
						order++;
							if (result.size()>Static.COMMIT_SIZE){
								db.setNewBuffer(result.toArray());
								db.storeData(tableName);
								result=new ArrayList<Object[]>();
								System.gc();
							}
						}
					
				
			}while(data.next());
			db.setNewBuffer(result.toArray());
			db.storeData(tableName);
			
		}catch(Exception e){
			log.error("", e);
			throw e;
		}
		
	}

	private void storeInfo(ReachabilityPlot plot, DBManager db, boolean first) throws SQLException, IOException {
		try {
			ArrayList<Object[]> result=new ArrayList<Object[]>();
			db.initStore(tableName, "(id "+Static.text+", ord "+Static.numeric+", reachDist "+Static.numeric+", coreDist "+Static.numeric+")");
			int order=0;
				// ord is the entry's position in plot.data, counted from 0, so the plot's order
				// can be rebuilt by sorting on it.
				for(ReachabilityPlotEntry entry:plot.data){
					Object[] rec=new Object[4];
					rec[0]=quote(entry.getId());
					rec[2]=entry.getReachabilityDistance();
					rec[3]=entry.getCoreDistance();
					rec[1]=(order);
					result.add(rec);
					order++;
						if (result.size()>Static.COMMIT_SIZE){
							db.setNewBuffer(result.toArray());
							db.storeData(tableName);
							result=new ArrayList<Object[]>();
							System.gc();
						}
					
				}

				
					db.setNewBuffer(result.toArray());
					db.storeData(tableName);
		
		} catch (SQLException e) {
			log.error("", e);
			throw e;
		} catch (IOException e) {
			log.error("", e);
			throw e;
		}
	}

	/**
	 * Writes one record per cluster member, pairing the row id with the first element of each pair
	 * in c.data.
	 */
	private void storeInfo(ClusterType t, DBManager db, boolean first) throws Exception {
		try{
			ArrayList<Object[]> result = new ArrayList<Object[]>();
			db.initStore(tableName, "(id "+Static.text+", idt "+Static.text+")");

				do{
					// the first shape was already built by the caller
					ClusterType c=null;
					// Uses the caller's shape for the first row and nulls t, so that every later
					// row is built from the cursor.
					if(t!=null){
						c=t;
						t=null;
					}
					else
						c=(ClusterType)Clusters.getInstance().buildUp(data, 2).getShape();
					String id = quote(data.getString(1));

					for(int i=0;i<c.data.size();i++){
						Object[] r=new Object[2];
						r[0]=id;
						r[1]=quote(c.data.get(i).getFirst());
						result.add(r);
						if (result.size()>Static.COMMIT_SIZE){
							db.setNewBuffer(result.toArray());
							db.storeData(tableName);
							result=new ArrayList<Object[]>();
							System.gc();
						}
					}
				
			}while(data.next());
			db.setNewBuffer(result.toArray());
			db.storeData(tableName);
			
		}catch(Exception ex){
			throw ex;
		}
		
		
	}

	/**
	 * Turns a track of n segments into n plus 1 point records. Records 0 to n minus 1 take each
	 * segment's start point and start time. The last record takes the final segment's end point
	 * and end time.
	 */
	private void storeInfo(MovingObjectType t, DBManager db, boolean first) throws Exception {
		try{
			ArrayList<Object[]> result = new ArrayList<Object[]>();
			db.initStore(tableName, "(id "+Static.text+", progressive "+Static.numeric+", datetime "+Static.date+", lon "+Static.numeric+", lat "+Static.numeric+", point_type "+Static.numeric+", timegap "+Static.numeric+", speed "+Static.numeric+")");

			
				do{
					MovingObjectType mo=null;
					if(t!=null){
						mo=t;
						t=null;
					}
					else
						mo=(MovingObjectType)Moving_point.getInstance().buildUp(data, 2).getShape();
	
					String id = quote(data.getString(1));
					for(int i=0;i<mo.segments.size()+1;i++){
						Object[] r=new Object[8];
						r[0]=id;
						Calendar dat=null;
						double x=0,y=0;
						if(i!=mo.segments.size()){
							dat=mo.times1.get(i);
							x=mo.segments.get(i).getP1().getX();
							y=mo.segments.get(i).getP1().getY();
							// The time gap is in seconds, taken from the segment's two timestamps;
							// a segment from time t to t plus 10000 ms gives 10.0.
							r[6]=new Double((mo.times2.get(i).getTimeInMillis() - mo.times1.get(i).getTimeInMillis())/1000.0);
							// The planar distance between the segment's endpoints goes through
							// Utils.angleToDist, is divided by the gap and is scaled by 3.6. For
							// example, a converted distance of 50 over a gap of 10 gives 18.
							r[7]=Utils.angleToDist(Math.sqrt(Math.pow(x-mo.segments.get(i).getP2().getX(),2)+Math.pow(y-mo.segments.get(i).getP2().getY(),2)))/(Double)r[6]*3.6;
							// A zero gap yields infinity, or NaN when the distance is also zero;
							// both are stored as 0.0.
							if(Double.isInfinite((Double)r[7])){
								r[7]=0.0;
							}
							if(Double.isNaN((Double)r[7])){
								r[7]=0.0;
							}
						}else{
							dat=mo.times2.get(mo.segments.size()-1);
							x=mo.segments.get(mo.segments.size()-1).getP2().getX();
							y=mo.segments.get(mo.segments.size()-1).getP2().getY();
							// The closing point has no following segment, so its gap and speed are
							// 0.
							r[6]=0;
							r[7]=0;
						}

						r[1]=i;
						String d=getStringDate(dat);
						// The date goes in as a Static.to_date call expression rather than a
						// value, with the format mask given alongside it.
						r[2]=Static.to_date+"('"+d+"', 'yyyy-mm-dd HH24:MI:ss')";
						r[3]=x;
						r[4]=y;
						r[5]=0;
						// point_type is 1 for the first point, 2 for the last and 0 between them;
						// the last check runs second, so it wins whenever both apply.
						if(i==0) 
							r[5]=1;
						if(i==mo.segments.size()) 
							r[5]=2;
						result.add(r);
						if (result.size()>Static.COMMIT_SIZE){

							db.setNewBuffer(result.toArray());
							db.storeData(tableName);
							result=new ArrayList<Object[]>();
							System.gc();
						}
					}
				
			}while(data.next());
			db.setNewBuffer(result.toArray());
			db.storeData(tableName);
			
		}catch(Exception ex){
			throw ex;
		}
	}

	/**
	 * Same point layout as the moving-point overload, but the track is read from the flock's base
	 * shape.
	 */
	private void storeInfo(FlockType t, DBManager db, boolean first) throws Exception {
		try{
			ArrayList<Object[]> result = new ArrayList<Object[]>();
			db.initStore(tableName, "(id "+Static.text+", progressive "+Static.numeric+", datetime "+Static.date+", lon "+Static.numeric+", lat "+Static.numeric+", point_type "+Static.numeric+", timegap "+Static.numeric+", speed "+Static.numeric+")");

			
				do{
					FlockType mo2=null;
					if(t!=null){
						mo2=t;
						t=null;
					}
					else
						mo2=(FlockType)Flock.getInstance().buildUp(data, 2).getShape();
					MovingObjectType mo=(MovingObjectType)mo2.base.getShape();
					String id = quote(data.getString(1));
					for(int i=0;i<mo.segments.size()+1;i++){
						Object[] r=new Object[8];
						r[0]=id;
						Calendar dat=null;
						double x=0,y=0;
						if(i!=mo.segments.size()){
							dat=mo.times1.get(i);
							x=mo.segments.get(i).getP1().getX();
							y=mo.segments.get(i).getP1().getY();
							r[6]=new Double((mo.times2.get(i).getTimeInMillis() - mo.times1.get(i).getTimeInMillis())/1000.0);
							r[7]=Utils.angleToDist(Math.sqrt(Math.pow(x-mo.segments.get(i).getP2().getX(),2)+Math.pow(y-mo.segments.get(i).getP2().getY(),2)))/(Double)r[6]*3.6;
							if(Double.isInfinite((Double)r[7])){
								r[7]=0.0;
							}
							if(Double.isNaN((Double)r[7])){
								r[7]=0.0;
							}
						}else{
							dat=mo.times2.get(mo.segments.size()-1);
							x=mo.segments.get(mo.segments.size()-1).getP2().getX();
							y=mo.segments.get(mo.segments.size()-1).getP2().getY();
							r[6]=0;
							r[7]=0;
						}

						r[1]=i;
						String d=getStringDate(dat);
						r[2]=Static.to_date+"('"+d+"', 'yyyy-mm-dd HH24:MI:ss')";
						r[3]=x;
						r[4]=y;
						r[5]=0;
						if(i==0) 
							r[5]=1;
						if(i==mo.segments.size()) 
							r[5]=2;
						result.add(r);
						if (result.size()>Static.COMMIT_SIZE){

							db.setNewBuffer(result.toArray());
							db.storeData(tableName);
							result=new ArrayList<Object[]>();
							System.gc();
						}
					}
				
			}while(data.next());
			db.setNewBuffer(result.toArray());
			db.storeData(tableName);
			
		}catch(Exception ex){
			throw ex;
		}
		
	}

	/**
	 * Builds the text parsed by the to_date expression. The month is shifted by one because
	 * Calendar months start at 0, and fields are not zero-padded, so minute 7 appears as 7 and not
	 * 07.
	 */
	private String getStringDate(Calendar time) {
		String s="";
		s+=time.get(Calendar.YEAR)+"-";
		s+=time.get(Calendar.MONTH)+1+"-";
		s+=time.get(Calendar.DAY_OF_MONTH)+" ";
		s+=time.get(Calendar.HOUR_OF_DAY)+":";
		s+=time.get(Calendar.MINUTE)+":";
		s+=time.get(Calendar.SECOND);
		return s;
	}

	/**
	 * Wraps the value in single quotes and doubles any inner quote, so it's becomes 'it''s'; a
	 * null value becomes the quoted text null.
	 */
	private static String quote(Object value) {
		return "'"+String.valueOf(value).replace("'", "''")+"'";
	}

	/**
	 * Records are already written by execute, so this method has nothing left to store.
	 */
	@Override
	public void storeResult() throws Exception {
		
	}

	/**
	 * Returns null rather than a list, so no parameter names are reported.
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
