/*
 * Intersects shapes from a plugin call's data sources and writes every non-null piece to the
 * call's table in batches. setParams must run first to supply the parameter table and the
 * DBManager. execute then reads the PluginCall and picks the single-source path when there is
 * exactly one source, otherwise the nested path that pairs each row of source 0 with each row of
 * source 1. Both paths call initStore once on the first result, flush whenever the buffer grows
 * past Static.COMMIT_SIZE, and flush whatever remains at the end.
 */
package library.plugins;

import java.util.ArrayList;
import java.util.Hashtable;

import library.shape_types.ComplexType;
import library.shape_types.MovingObjectType;
import library.shape_types.PeriodType;
import library.shape_types.SimpleType;
import library.types.TranslationLibrary;
import library.types.postgres.TranslationUtils;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.PluginCall;
import system.rabbit.Guichannel;

public class IntersectionTransformation implements GenericPlugin 
{

	private Hashtable<String, Object> params;
	private DBManager db;
	private String tableName;
	private PluginCall call;

	@Override
	public void execute() throws Exception 
	{		
		// The "*CALL" entry is read here rather than in setParams, so it must be in the parameter
		// table by the time execute runs.
		this.call = (PluginCall) this.params.get("*CALL");		
		if (this.call.data.sourcesSize() == 1)
		{
			singleTableIntersection(this.call, this.db);
		}
		else
		{
			multiTableIntersection(this.call, this.db);
		}
	}

	@Override
	public void setParams(Hashtable<String, Object> params) throws Exception 
	{
		this.params = params;
		this.db = (DBManager) params.get("*DBMANAGER");
		this.tableName = (String) params.get("*DESTINATION");
	}

	@Override
	public void storeResult() throws Exception 
	{
	}

	@Override
	public ArrayList<String> getParameters() 
	{
		return null;
	}
	
	/**
	 * Each row of source 0 holds two id/shape pairs: column 1 is an id with its shape in column 2,
	 * and column 3 is an id with its shape in column 4.
	 */
	private void singleTableIntersection(PluginCall call, DBManager db) throws Exception
	{
		ArrayList<TranslationLibrary> result = new ArrayList<TranslationLibrary>();
		
		ArrayList<String> ids = new ArrayList<String>();
		
		boolean first = true;
		int count = 0;
		int count_ok = 0;
		ComplexType d1 = null;
		SimpleType d2 = null;
		String mid = null;
		String did = null;
		ComplexType[] obj = null;
		try 
		{			
			while (call.data.next(0))
			{
				d1 = null;				
				d2 = null;
				mid = null;
				did = null;
				obj = null;
					
				mid = call.data.getString(0,1);
				did = call.data.getString(0,3);
				// Column 2 is tried as the complex side first; if that cast fails, the shapes are
				// swapped so column 4 is complex and column 2 simple, while mid and did keep their
				// column order.
				try
				{
					d1 = (ComplexType) TranslationUtils.tryToFit(call.data.getQuery(0),2).getShape();
					d2 = TranslationUtils.tryToFit(call.data.getQuery(0),4).getShape();   
				}
				catch(ClassCastException ex)
				{
					d1 = (ComplexType) TranslationUtils.tryToFit(call.data.getQuery(0),4).getShape();
					d2 = TranslationUtils.tryToFit(call.data.getQuery(0),2).getShape();
				}
				// The period clone is only attempted when a period meets a moving object and
				// GENERALIZE_PERIOD is given; it uses the mapped granularity code and the moving
				// object's first start time.
				if (d2 instanceof PeriodType && d1 instanceof MovingObjectType && call.otherParams.containsKey("GENERALIZE_PERIOD"))
				{
					((PeriodType) d2).clone(PeriodType.types.get(call.otherParams.get("GENERALIZE_PERIOD")).intValue(), ((MovingObjectType) d1).times1.get(0));
				}
				count++;
				obj = d1.st_Intersect(d2);

				if (obj != null)
				{
					for (int i = 0; i < obj.length; i++)
					{
						if (obj[i] != null)
						{
							if (first)
							{
								// initStore receives the first result's translation library and
								// must precede any storeData call on the table.
								db.initStore(obj[i].getTranslationLibray(), call.tableName);
								first = false;
							}
							result.add(obj[i].getTranslationLibray());
							// The id joins both row ids and the piece index in single quotes, e.g.
							// mid 7, did 12, i 0 gives '7_12_0'; i counts null pieces too, so
							// indexes can skip.
							ids.add("'"+mid+"_"+did+"_"+i+"'");
														
							count_ok++;	
							// A flush happens only once the size exceeds COMMIT_SIZE, so each full
							// batch holds COMMIT_SIZE + 1 entries; fresh lists then start the next
							// batch.
							if (result.size() > Static.COMMIT_SIZE)
							{								
								db.setNewBuffer(result.toArray());
								db.storeData(call.tableName, ids.toArray());
								result = null;
								ids = null;
								System.gc();
								result = new ArrayList<TranslationLibrary>();
								ids = new ArrayList<String>();								
							}
						}
					}
				}
			}

			// Stores the remainder; this runs even when nothing is left to store.
			db.setNewBuffer(result.toArray());
			db.storeData(call.tableName, ids.toArray());
		} 
		catch (Exception ex) 
		{
			throw ex;
		} 			
	}
	
	/**
	 * For each row of source 0 (id in column 1, shape in column 2), every row of source 1 (same
	 * columns) is read and intersected with it.
	 */
	public void multiTableIntersection(PluginCall call, DBManager db) throws Exception
	{
		ArrayList<TranslationLibrary> result = new ArrayList<TranslationLibrary>();	
		ArrayList<String> ids = new ArrayList<String>();
		
		boolean first = true;
		int count = 0;
		int count_ok = 0;
		Object d1 = null;
		Object d2 = null;
		String mid = null;
		String did = null;
		ComplexType[] obj = null;
		try 
		{
			while (call.data.next(0))
			{
				d1 = null;
				d1 = TranslationUtils.tryToFit(call.data.getQuery(0),2).getShape();
				
				mid = null;
				mid = call.data.getString(0,1);
				
				while (call.data.next(1))
				{					
					d2 = null;
					did = null;
					obj = null;
					
					did = call.data.getString(1,1);
					d2 = TranslationUtils.tryToFit(call.data.getQuery(1),2).getShape();
					if (d2 instanceof PeriodType && d1 instanceof MovingObjectType && call.otherParams.containsKey("GENERALIZE_PERIOD"))
					{
						((PeriodType) d2).clone(PeriodType.types.get(call.otherParams.get("GENERALIZE_PERIOD")).intValue(), ((MovingObjectType) d1).times1.get(0));
					}
					count++;
					// d1 must be a ComplexType and d2 a SimpleType, otherwise a ClassCastException
					// ends the whole run.
					obj = ((ComplexType) d1).st_Intersect((SimpleType)d2);

					if (obj != null)
					{
						for (int i = 0; i < obj.length; i++)
						{
							if (obj[i] != null)
							{
								if (first)
								{
									db.initStore(obj[i].getTranslationLibray(), call.tableName);
									first = false;
								}
								result.add(obj[i].getTranslationLibray());
								ids.add("'"+mid+"_"+did+"_"+i+"'");
								count_ok++;	
								if (result.size() > Static.COMMIT_SIZE)
								{
									db.setNewBuffer(result.toArray());
									db.storeData(call.tableName, ids.toArray());									
									result = null;
									ids = null;
									System.gc();
									result = new ArrayList<TranslationLibrary>();
									ids = new ArrayList<String>();								
								}
							}
						}
					}
				}
				// Source 1 is exhausted after the inner loop, so it is renewed here to let the
				// next outer row scan it again.
				call.data.getQuery(1).renew(db);
			}
			db.setNewBuffer(result.toArray());
			db.storeData(call.tableName, ids.toArray());			
		} 
		catch (Exception ex) 
		{
			throw ex;
		} 
	}

	@Override
	public ArrayList<String> getTablesResult() 
	{
		return null;
	}

	@Override
	public void setGuiChannel(Guichannel gch) 
	{}
}
