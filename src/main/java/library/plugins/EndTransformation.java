/*
 * Reads each row of the *DATASOURCE query, where column 1 is an id and the moving point starts at
 * column 2. It replaces the point with a zero-length, zero-duration moving object placed at the
 * end of its last segment and that segment's end time. Results and ids are written to the
 * destination table in batches, then the query is closed.
 */
package library.plugins;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Hashtable;

import library.shape_types.MovingObjectType;
import library.types.Moving_point;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.Query;
import system.rabbit.Guichannel;

public class EndTransformation implements GenericPlugin
{
	
	private Hashtable<String,Object> params;
	private DBManager db;
	private String tableName;
	
	public void execute() 
			throws Exception
	{
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<Moving_point> result = new ArrayList<Moving_point>();
		
		db.initStore(Moving_point.getInstance(),tableName);
		Query t = (Query) (params.get("*DATASOURCE")); 
		while(t.res.next())
		{
			ids.add("'"+t.res.getString(1)+"'");
			MovingObjectType mo = (MovingObjectType)Moving_point.getInstance().buildUp(t.res,2).getShape();
			//build a moving object that stays at the last point
			MovingObjectType mo2 = new MovingObjectType();
			// The last segment's index also indexes times2, so times2 must have at least as many
			// entries as segments. An empty segment list throws.
			mo2.segments.add(new Line2D.Double(mo.segments.get(mo.segments.size()-1).getP2(),mo.segments.get(mo.segments.size()-1).getP2()));
			mo2.times1.add(mo.times2.get(mo.segments.size()-1));
			mo2.times2.add(mo.times2.get(mo.segments.size()-1));
			//add the transformation to result
			result.add(mo2.getTranslationLibray());
			
			// A batch is flushed once it holds more than COMMIT_SIZE items, and both parallel
			// lists restart together.
			if (result.size() > Static.COMMIT_SIZE)
			{
				db.setNewBuffer(result.toArray());
				db.storeData(tableName,ids.toArray());
				result = new ArrayList<Moving_point>();
				ids = new ArrayList<String>();
				System.gc();
			}
		}
		db.setNewBuffer(result.toArray());
		db.storeData(tableName,ids.toArray());

		t.res.close();
		t.close();
	}

	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params = params;
		db = (DBManager) params.get("*DBMANAGER");
		tableName = (String) params.get("*DESTINATION");
	}

	public void storeResult() throws Exception {
	}
	
	public ArrayList<String> getParameters()
	{
		return null;
	}
	
	public ArrayList<String> getTablesResult()
	{
		return null;
	}
	
	public void setGuiChannel(Guichannel gch)
	{
		
	}

}
