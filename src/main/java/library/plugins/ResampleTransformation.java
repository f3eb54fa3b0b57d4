/*
 * Resamples each trajectory to a fixed time step with an external program and stores the result as
 * moving points. execute writes the input trajectories to a text file named after the call's table
 * and runs the command for the current platform on that file. It then reads the program's ".res"
 * file back and rebuilds trajectories from it. The files are linked only by call.tableName, so
 * writeInputFile must finish before the program runs. The granularity, 60 seconds by default, goes
 * to the command line and also scales the output times.
 */
package library.plugins;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import library.shape_types.MovingObjectType;
import library.types.Moving_point;
import library.types.postgres.Pair;
import library.types.postgres.TranslationUtils;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.ExternalCall;
import system.language.PluginCall;
import system.rabbit.Guichannel;

import utility.converters.Utils;

public class ResampleTransformation implements GenericPlugin{

	private PluginCall call;
	private String tableName;
	private DBManager db;
	private Hashtable <String,Object> params;
	
	/**
	 * Reads the reserved "*" keys; execute takes its input and table name from the call, so this
	 * must run first.
	 */
	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params=params;
		this.db=(DBManager)params.get("*DBMANAGER");
		this.tableName=(String)params.get("*DESTINATION");
		this.call=(PluginCall)params.get("*CALL");
	}

	
	@Override
	public void execute() throws Exception {
		
		// Kept as text for the command line and parsed as an int only when reading the output, so
		// a non-numeric value fails after the program has run.
		String timegr=(String)call.otherParams.get("TIME_GRANULARITY");
		if (timegr==null) timegr="60"; //seconds
		
		//BUILD COMMAND LINE
		writeInputFile(call);
		ExternalCall ec=new ExternalCall(
				buildCommandLine(call.tableName,timegr),
				buildCommandLineMac(call.tableName,timegr),
				buildCommandLineLinux(call.tableName,timegr));
		ec.exec();
		System.out.println("Re-sample complete");
		//PROCESS OUTPUT
		storeResult(call, db, Integer.valueOf(timegr));
		
		
	}

	/**
	 * Windows form; the Mac and Linux builders differ only in the executable path, and all pass
	 * the input file, the granularity and an interpolation flag.
	 */
	private String buildCommandLine(String trajectoryFileName, String timegr) throws Exception{
		String s= "Transformation\\resample.exe "+trajectoryFileName+".txt "+
		timegr +" -interpolate 1";
		
		return s;

	}
	
	private String buildCommandLineMac(String trajectoryFileName, String timegr) throws Exception{
		String s= "./Transformation/resample "+trajectoryFileName+".txt "+timegr
		+" -interpolate 1";
		
		return s;

	}
	
	private String buildCommandLineLinux(String trajectoryFileName, String timegr) throws Exception{
		String s= "./Transformation/resample_l "+trajectoryFileName+".txt "+timegr
		+" -interpolate 1";
		
		return s;

	}
	
	public void writeInputFile(PluginCall call) throws Exception {
		
		BufferedWriter out = new BufferedWriter(new FileWriter(call.tableName+".txt"));
			
		try{
			while (call.data.next(0)) {
				String id=call.data.getString(0, 1);
				MovingObjectType t=(MovingObjectType)TranslationUtils.tryToFit(
						call.data.getQuery(0),2).getShape();
				
				if (t!=null && id!=null){
					long time=0;
					String x="";
					String y="";
					// n segments give n+1 points: the start of each segment with its start time,
					// then, at i equal to n, the end of the last segment with its end time; 3
					// segments give the starts of 0, 1 and 2, then the end of 2.
					for (int i=0;i<=t.segments.size();i++){
						if  (i!=t.segments.size()) {
							// Integer division to whole epoch seconds, so 1500 ms becomes 1.
							time=new Long(t.times1.get(i).getTimeInMillis()/new Double(1000).longValue());
							x=t.segments.get(i).x1+"";
							y=t.segments.get(i).y1+"";
						} else {
							time=new Long(t.times2.get(i-1).getTimeInMillis()/new Double(1000).longValue());
							x=t.segments.get(i-1).x2+"";
							y=t.segments.get(i-1).y2+"";
						}
							
						out.write(id+" "+time+" "+x+" "+y+"\n");
						
						Calendar r=Calendar.getInstance();
						r.setTimeInMillis(new Double(time*1000).longValue());
						
					}
				}
			}
			out.close();
			
			
		}catch (Exception e){//Catch exception if any
			e.printStackTrace();
			out.close();
			throw e;
		}
		
	}
	
	/**
	 * Lines of one trajectory must be adjacent; each pair of consecutive points of one id, the
	 * second strictly later, becomes an arc with its begin and end times. A trajectory without any
	 * arc is dropped and only raises the error count.
	 */
	private void storeResult(PluginCall call, DBManager db, int timegr) throws Exception {
		ArrayList <Moving_point> result=new ArrayList <Moving_point> ();
		ArrayList <String> ids=new ArrayList <String> ();
		
		db.initStore(Moving_point.getInstance(),call.tableName);
		BufferedReader in = new BufferedReader(new FileReader(call.tableName+".txt"+".res"));
		boolean eof=false;
		String tid="0";
		String extid="-1";
		Calendar extime=null;
		String exx="",exy="";
		Calendar time=null;
		String x="",y="";
		ArrayList <Pair <ArrayList <String>,Pair <ArrayList <String>,ArrayList <String>>>> obj=
			new ArrayList <Pair <ArrayList <String>,Pair <ArrayList <String>,ArrayList <String>>>> ();
		String line=null;
		try{
			// An empty output file makes readLine return null and trim throw, so the method ends
			// with the table prepared and nothing stored.
			line=in.readLine().trim();
		}catch(Exception ex){
			//empty set
			System.out.println("No result");
			in.close();
			return;
		}
		
		String[] seg=line.split("\t");
		extid=seg[0];
				
		extime=Calendar.getInstance();
		// The time field counts granularity steps: step 5 with granularity 60 gives 5*1000*60 =
		// 300000 ms, five minutes after the epoch.
		extime.setTimeInMillis(Long.valueOf(seg[1])*1000*timegr);
		
		// Parsing and printing again gives coordinates one text form, e.g. "1.50" becomes "1.5".
		exx=new Double(Double.valueOf(seg[2])).toString();
		exy=new Double(Double.valueOf(seg[3])).toString();
		
		// Points in the current trajectory including the seed, so 2 or more means at least one
		// arc.
		int lenght=1;
		int error=0;
		
		while(!eof){
			try{
				line=in.readLine();
				
				if(line==null){
					eof=true;
					if(lenght>=2){
						ids.add("'"+escapeLiteral(extid)+"'");
						Moving_point t=Moving_point.getInstance();
						t.data=obj;
						result.add(t);
					}else{
						error++;
					}
					continue;
				}else{
				
					seg=line.split("\t");
					tid=seg[0];
						
					time=Calendar.getInstance();
					time.setTimeInMillis(Long.valueOf(seg[1])*1000*timegr);
				
					x=new Double(Double.valueOf(seg[2])).toString();
					y=new Double(Double.valueOf(seg[3])).toString();
					
					int flag=0;
					// Numeric comparison, so equal positions written differently still match; a
					// segment that does not move is marked CONST, any other PLNML_1.
					if(Double.valueOf(exx).equals(Double.valueOf(x))&&Double.valueOf(exy).equals(Double.valueOf(y))){
						flag=1;
					}
					
					
					if(tid.compareTo(extid)==0){
						if(time.after(extime)){
							Pair <ArrayList <String>,Pair <ArrayList <String>,ArrayList <String>>> arc=
								new Pair <ArrayList <String>,Pair <ArrayList <String>,ArrayList <String>>> ();
							
							// numeric m (0) at indexes 4 and 5, which Moving_point.getSQLValue writes
							ArrayList <String> m=Utils.buildLine(exx, exy, x, y, 0);
							
							if(flag==0){
								m.add("PLNML_1");
							}else{
								m.add("CONST");
							}
							
							
							arc.setFirst(m);
						
							Pair <ArrayList <String>,ArrayList <String>> period=
								new Pair <ArrayList <String>,ArrayList <String>> ();
							
							// Calendar months are zero-based, hence the +1; all fields are in the
							// default time zone.
							ArrayList <String> p_b=new ArrayList <String> ();
							p_b.add(extime.get(Calendar.YEAR)+"");
							p_b.add((extime.get(Calendar.MONTH)+1)+"");
							p_b.add(extime.get(Calendar.DAY_OF_MONTH)+"");
							p_b.add(extime.get(Calendar.HOUR_OF_DAY)+"");
							p_b.add(extime.get(Calendar.MINUTE)+"");			
							p_b.add(extime.get(Calendar.SECOND)+"");
							
							ArrayList <String> p_e=new ArrayList <String> ();
							p_e.add(time.get(Calendar.YEAR)+"");
							p_e.add((time.get(Calendar.MONTH)+1)+"");
							p_e.add(time.get(Calendar.DAY_OF_MONTH)+"");
							p_e.add(time.get(Calendar.HOUR_OF_DAY)+"");
							p_e.add(time.get(Calendar.MINUTE)+"");			
							p_e.add(time.get(Calendar.SECOND)+"");
							
							period.setFirst(p_b);
							period.setSecond(p_e);
							
							arc.setSecond(period);						
							
							lenght++;
							obj.add(arc);
						}else{
							// not later than the previous point: keep the previous point as reference
							continue;
						}
					}else{
						
						// A new id closes the previous trajectory, and the reference update below
						// makes the current line the seed of the next.
						if(lenght>=2){
							ids.add("'"+escapeLiteral(extid)+"'");
							Moving_point t=Moving_point.getInstance();						
							t.data=obj;
							result.add(t);
						}else{
							error++;
						}
						
						extid=tid;
						obj=new ArrayList <Pair <ArrayList <String>,Pair <ArrayList <String>,ArrayList <String>>>> ();
						lenght=1;
					}
					
					extime=Calendar.getInstance();
					extime.setTimeInMillis(Long.valueOf(seg[1])*1000*timegr);
				
					exx=new Double(Double.valueOf(seg[2])).toString();
					exy=new Double(Double.valueOf(seg[3])).toString();
				}
			}catch (Exception e){
				e.printStackTrace();
				// Resets the trajectory state, closes the reader and rethrows; buffered results
				// not yet flushed are not stored.
				extid=tid;
				obj=new ArrayList <Pair <ArrayList <String>,Pair <ArrayList <String>,ArrayList <String>>>> ();
				in.close();
				throw e;
			}
			// ids stays parallel to result, one quoted id per moving point.
			if(result.size()> Static.COMMIT_SIZE){
				db.setNewBuffer(result.toArray());
				db.storeData(call.tableName,ids.toArray());
				result=new ArrayList <Moving_point> ();
				ids=new ArrayList <String> ();				
				
				System.gc();
			}			
				
		}
		in.close();
		db.setNewBuffer(result.toArray());
		db.storeData(call.tableName,ids.toArray());
		
	}
	
	/**
	 * Doubles single quotes for an SQL literal, e.g. a'b becomes a''b; null becomes the text null.
	 */
	private static String escapeLiteral(String s) {
		return String.valueOf(s).replace("'", "''");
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
	}

	@Override
	public ArrayList<String> getTablesResult() {
		return null;
	}
	
}
