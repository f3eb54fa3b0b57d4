/*
 * Finds flocks in moving-point trajectories by writing the source trajectories to a text file,
 * running an external resampler and the longest-duration flock computer on it, and parsing the
 * resulting flock file into Flock records. setParams must run first. execute then calls
 * writeInputFile, runs the two external steps unless NO_EXECUTE is set, and calls storeOutput.
 * storeOutput stores the flocks in batches and afterwards deletes the files listed in fileList,
 * which is filled only when NO_DELETE is absent. Every file name derives from the destination
 * table name, and time slice numbers are turned back into milliseconds with the granularity
 * timegr.
 */
package library.plugins;

import algorithms.flocks.LongestDurationFlockComputer3Stationary;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import library.shape_types.MovingObjectType;
import library.types.Flock;
import library.types.Period;
import library.types.postgres.Moving_point;
import library.types.postgres.Pair;
import library.types.postgres.TranslationUtils;

import org.apache.log4j.Logger;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.ExternalCall;
import system.language.Query;
import system.rabbit.Guichannel;

import utility.converters.Utils;

public class MiningOperator_Flock implements GenericPlugin
{
	/**
	 * Granularity in seconds, kept as a string; it is passed to the resampler and the flock
	 * computer and multiplied by 1000 to turn slice numbers into milliseconds, e.g. "60" makes
	 * slice 10 become 600000 ms.
	 */
	private String timegr;
	private Query data;
	private String tablename;
	private DBManager db;
	
	/**
	 * Flock thresholds, passed as strings straight to the flock computer.
	 */
	String RADIUS;
	String MIN_POINTS;
	String MIN_TIME_SLICES;
	
	private Hashtable<String, Object> params;
	/**
	 * Paths deleted at the end of storeOutput; left empty when NO_DELETE is set.
	 */
	private ArrayList<String> fileList = new ArrayList<String>();
	private String remove;
	
	private static Logger log = Logger.getLogger(MiningOperator_Flock.class); 

	@Override
	public void execute() throws Exception 
	{		
		writeInputFile();	
		String ext = "_"+tablename;
		if (params.get("NO_EXECUTE") == null)
		{
			// Three command lines for the same resample of tablename.txt; ExternalCall chooses
			// which one runs, and its output is read next as tablename.txt.res.
			ExternalCall ec = new ExternalCall("Transformation\\resample.exe "+tablename+".txt "+timegr+" -interpolate 1","./Transformation/resample ./"+tablename+".txt "+timegr+" -interpolate 1", "./Transformation/resample_l ./"+tablename+".txt "+timegr+" -interpolate 1");
			ec.exec();
			log.info("Re-sample complete");
			// Argument order: radius, minimum points, minimum slices, granularity, input file,
			// output flock file, trimmed remove-stationary flag, an empty string, "true".
			// REMOVE_STATIONARY must be present, or trim throws.
			LongestDurationFlockComputer3Stationary.main(new String[] {RADIUS, MIN_POINTS, MIN_TIME_SLICES, timegr, tablename+".txt.res", "flock"+ext+".txt", remove.trim(), "", "true"});
		}
		//files to clean up (storeOutput deletes them)
		if (params.get("NO_DELETE") == null)
		{
			fileList.add("flock"+ext+".txt");
			fileList.add(tablename+".txt.res");
			fileList.add(tablename+".txt");
			fileList.add("\\flockMembers.txt");
			fileList.add("\\flockProperties.txt");			
		}
		log.info("Storing");
		// The granularity is converted to milliseconds per slice; a non-integer TIME_GRANULARITY
		// throws NumberFormatException here.
		storeOutput(new Long(timegr)*1000);		
	}
	
	
	/**
	 * Expected layout per flock: "Flock ID:" and "Number of Time Slices:" lines (skipped), a
	 * "Start and End Time: " line, a "Neighbors: " line, neighbour point lines up to a line
	 * starting "Base", then base point lines up to the next "Flock ID:" or end of file.
	 */
	private void storeOutput(long tg) throws Exception
	{						
		ArrayList<String> traj = null;
		String ext = "_"+tablename;
		
		try
		{
			BufferedReader in = new BufferedReader(new FileReader("flock"+ext+".txt"));
			
			boolean eof = false;
			int c = 0;
			
			db.initStore(Flock.getInstance(), tablename);
			
			ArrayList<Flock> result = new ArrayList<Flock>();
						
			String line = in.readLine();
			
			// each flock: header lines, neighbour trajectories up to "Base", then the base points
			while(!eof)
			{
				traj = new ArrayList<String>();				
				
				if (line != null && line.startsWith("Flock ID:"))
				{
					// Skipped headers restart the loop without reaching the eof step; any line
					// matching none of the three prefixes, including null at end of file, ends
					// parsing.
					line = in.readLine();	
					continue;
				}
				if (line != null && line.startsWith("Number of Time Slices:"))
				{
					line = in.readLine();	
					continue;
				}
				if (line != null && line.startsWith("Start and End Time: "))
				{
					String[] token = line.split("Start and End Time: ", 2)[1].split("\t");
			
					Calendar extime = Calendar.getInstance();			
					// Start and end are tab-separated slice numbers multiplied by tg, e.g. slice 5
					// with tg 60000 gives 300000 ms; the Calendar fields below are taken in the
					// default time zone.
					extime.setTimeInMillis(Long.valueOf(token[0]) * tg);
					Calendar time = Calendar.getInstance();
					time.setTimeInMillis(Long.valueOf(token[1]) * tg);
					
					
					ArrayList<String> p_b = new ArrayList<String>();
					
					p_b.add(""+extime.get(Calendar.YEAR));
					// Calendar months are zero-based, so one is added.
					p_b.add(""+(extime.get(Calendar.MONTH)+1));
					p_b.add(""+(extime.get(Calendar.DAY_OF_MONTH)));
					p_b.add(""+(extime.get(Calendar.HOUR_OF_DAY)));
					p_b.add(""+(extime.get(Calendar.MINUTE)));
					p_b.add(""+(extime.get(Calendar.SECOND)));
					
					ArrayList<String> p_e = new ArrayList<String>();
					
					p_e.add(""+time.get(Calendar.YEAR));
					p_e.add(""+(time.get(Calendar.MONTH)+1));
					p_e.add(""+(time.get(Calendar.DAY_OF_MONTH)));
					p_e.add(""+(time.get(Calendar.HOUR_OF_DAY)));
					p_e.add(""+(time.get(Calendar.MINUTE)));
					p_e.add(""+(time.get(Calendar.SECOND)));
					
					Pair<ArrayList<String>,ArrayList<String>> p = new Pair<ArrayList<String>,ArrayList<String>>(p_b,p_e);
					
					Period period = Period.getInstance();
					period.data = p;
					
					line = in.readLine();
					
					line = line.split("Neighbors: ",2)[1];
					
					ArrayList<String> trajN = new ArrayList<String>();
					
					while(!line.startsWith("Base"))
					{
						line = in.readLine();
						// A line starting "Base)" or holding no tab closes the current neighbour
						// trajectory; traj must be non-empty then, since buildMovingPoint reads
						// its first element outside its try block.
						if (line.startsWith("Base)") || line.split("\t").length == 1)
						{
							trajN.add(((Moving_point)buildMovingPoint(traj, new Double(timegr)*1000)).getGeometryValue());
							traj.clear();
							continue;
						}						
						traj.add(line);						
					}
					line = in.readLine();
					
					ArrayList<String> basepoints = new ArrayList<String>();
					
					// The "Flock ID:" line that stops this loop stays in line, so the outer loop
					// starts the next flock from it.
					while ((line != null) && ! line.startsWith("Flock ID:"))
					{						
						if (line == null || line.equals(""))
						{
							line = in.readLine();
							continue; 
						}
						if (line != null && line.startsWith("Flock Extent"))
						{
							line = in.readLine();
							continue; 
						}
						basepoints.add(line);
						line = in.readLine();
					}
					library.types.Moving_point base = buildMovingPoint(basepoints, new Double(timegr)*1000);
					
					// The base trajectory's geometry goes last, after all neighbours.
					trajN.add(((Moving_point)base).getGeometryValue());

					Flock f = Flock.getInstance();
					f.data = trajN;
					f.base = base;
					f.time_g = Double.valueOf(timegr);
					f.radius = Double.valueOf(RADIUS);
					f.period = period;
					
					result.add(f);
					
					// c counts flocks already stored and is passed to storeData as the starting
					// offset for the next batch.
					if (result.size() > Static.COMMIT_SIZE)
					{
						db.setNewBuffer(result.toArray());
						db.storeData(tablename, c);
						c += result.size();
						result = new ArrayList<Flock>();
						System.gc();
					}
					continue;
				}
				eof = true;

			}
			in.close();
			db.setNewBuffer(result.toArray());
			db.storeData(tablename, c);
			File f = null;
			// The result of delete is ignored, so a file that cannot be removed does not stop the
			// run.
			for (int i = 0; i < fileList.size(); i++)
			{
				f = new File(fileList.get(i));
				f.delete();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}
	


	/**
	 * Each line holds slice, y and x separated by tabs, and gr is milliseconds per slice. A
	 * segment from the previous kept point is added only when a point is strictly later, so slices
	 * 3, 4, 4, 5 yield segments 3-4 and 4-5. A parse failure on the first line propagates, while a
	 * later one yields an empty moving point.
	 */
	private library.types.Moving_point buildMovingPoint(ArrayList<String> basepoints, double gr)
	{
		Calendar extime = null;
		String exx = "";
		String exy = "";
		Calendar time = null;
		String x = "";
		String y = "";
		
		ArrayList<Pair<ArrayList<String>, Pair<ArrayList<String>, ArrayList<String>>>> obj = new ArrayList<Pair<ArrayList<String>, Pair<ArrayList<String>, ArrayList<String>>>>();
		
		String line = basepoints.get(0);
		String[] seg = line.split("\t");

		extime = Calendar.getInstance();			
		extime.setTimeInMillis(Long.valueOf(seg[0]) * new Double(gr).longValue());
		
		exx = ""+Double.valueOf(seg[2]);
		exy = ""+Double.valueOf(seg[1]);
		
		int lenght = 1;
		try
		{
			for(int i = 1; i < basepoints.size(); i++)
			{
				line = basepoints.get(i);
				seg = line.split("\t");
				
				time = Calendar.getInstance();
				time.setTimeInMillis(Long.valueOf(seg[0]) * new Double(gr).longValue());
				
				x = ""+Double.valueOf(seg[2]);
				y = ""+Double.valueOf(seg[1]);
				
				if (time.after(extime))
				{										
					Pair<ArrayList<String>, Pair<ArrayList<String>, ArrayList<String>>> arc = new Pair<ArrayList<String>, Pair<ArrayList<String>, ArrayList<String>>>();
					arc.setFirst(Utils.buildLine(exx, exy, x, y, 0));
					
					arc.setSecond(Utils.buildPeriod(extime, time));
					
					lenght++;
					obj.add(arc);
					
					extime = Calendar.getInstance();			
					extime.setTimeInMillis(Long.valueOf(seg[0]) * new Double(gr).longValue());
					
					exx = ""+Double.valueOf(seg[2]);
					exy = ""+Double.valueOf(seg[1]);
					
					
				}
			}
			
			library.types.Moving_point t_ = library.types.Moving_point.getInstance();
			t_.data = obj;
			return t_;
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return library.types.Moving_point.getInstance();
		}
	}
	
	
	@Override
	public void setParams(Hashtable<String,Object> params) throws Exception
	{
		timegr = (String)params.get("TIME_GRANULARITY");
		remove = (String)params.get("REMOVE_STATIONARY");
		
		RADIUS = (String)params.get("RADIUS");
		MIN_POINTS = (String)params.get("MIN_POINTS");
		MIN_TIME_SLICES = (String)params.get("MIN_TIME_SLICES");
			
		data = (Query)params.get("*DATASOURCE");
		tablename = (String)params.get("*DESTINATION");
		db = (DBManager)params.get("*DBMANAGER");
		this.params = params;
	}
	
	@Override
	public void storeResult() throws Exception 
	{}

	
		
	
	/**
	 * Writes one "id seconds x y" line for the start of each segment plus one for the end of the
	 * last segment, so two segments give three lines. Times are truncated to whole seconds, and
	 * rows whose id or shape is null are skipped.
	 */
	public void writeInputFile() throws Exception
	{
		BufferedWriter out = new BufferedWriter( new FileWriter(tablename+".txt"));
		
		try
		{
			int count = 0;
			while (data.res.next())
			{
				String ids = data.res.getString(1);
				count++;
				MovingObjectType t = (MovingObjectType) TranslationUtils.tryToFit(data,2).getShape();
				if (t != null && ids != null)
				{
					long time = 0;
					String x = "";
					String y = "";
					// The extra final iteration, with i equal to the segment count, writes the
					// last segment's end point and time.
					for(int i = 0; i <= t.segments.size(); i++)
					{
						if (i != t.segments.size())
						{
							time = new Long(t.times1.get(i).getTimeInMillis()/new Double(1000).longValue());
							x =""+t.segments.get(i).x1;
							y =""+t.segments.get(i).y1;
						}
						else
						{
							time = new Long(t.times2.get(i-1).getTimeInMillis()/new Double(1000).longValue());
							x =""+t.segments.get(i-1).x2;
							y =""+t.segments.get(i-1).y2;
						}
						out.write(""+ids+" "+time+" "+x+" "+y+"\n");
					}
				}
			}
			out.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			out.close();
			throw e;
		}
	}
	
	@Override
	public ArrayList<String> getParameters() {
		return null;
	}

	@Override
	public ArrayList<String> getTablesResult() {
		return null;
	}
	
	@Override
	public void setGuiChannel(Guichannel gch) {}

}
