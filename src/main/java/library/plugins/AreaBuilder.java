/*
 * Turns each input row of call.data into rectangular areas and stores them in call.tableName.
 * Columns 2–5 give the rectangle and column 1 gives the row id. The GRID parameter decides whether
 * a row stays one rectangle or is cut into cells by getGrid, and the PARTITION_X_IN and
 * PARTITION_Y_IN parameters decide whether cell sizes are in meters. Areas and ids build up in two
 * parallel lists and are written in a single store at the end, followed by an SRID update.
 * setParams must run before execute, which reads call and db.
 */
package library.plugins;

import com.vividsolutions.jts.awt.ShapeReader;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;

import library.types.Area;

import system.dbmanager.DBManager;
import system.language.PluginCall;
import system.rabbit.Guichannel;

import utility.converters.Utils;

public class AreaBuilder implements GenericPlugin{

	private Hashtable<String,Object> params;
	private DBManager db;
	private String tableName;
	private PluginCall call;

	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params = params;
		db = (DBManager) params.get("*DBMANAGER");
		tableName = (String) params.get("*DESTINATION");
		call = (PluginCall) params.get("*CALL");
	}


	public void execute() 
			throws Exception {
		ArrayList<Object> ids = new ArrayList<Object>();
		
		// When not appending, the destination is prepared for Area objects before anything is
		// stored.
		if (!call.append) db.initStore(Area.getInstance(), call.tableName);
		Area.getInstance();
		ArrayList<Area> results = new ArrayList<Area>();



		String subtypeX = (String)call.otherParams.get("PARTITION_X_IN");
		String subtypeY = (String)call.otherParams.get("PARTITION_Y_IN");

		int typeX = 0, typeY = 0;//1 means the partition size is in meters, 0 in degrees

		if ((subtypeX!=null)&&(subtypeX.compareTo("METERS")==0))
			typeX = 1;
		if ((subtypeY!=null)&&(subtypeY.compareTo("METERS")==0))
			typeY = 1;

		System.out.println(""+typeX+"  "+typeY);
		String sub = (String)call.otherParams.get("GRID");
		if (sub == null) sub = "1x1";
		sub = sub.toLowerCase();

		// GRID is "AxB" or a single N. For example "3x2" gives subv=3 and subv2=2, "4" gives 4 and
		// 4, and a missing value gives 1x1. A non-numeric token makes Integer.valueOf throw.
		int subv = 1,subv2 = 1;
		if (sub.contains("x")){
			String tokens[] = sub.split("x");
			subv = Integer.valueOf(tokens[0]);
			subv2 = Integer.valueOf(tokens[1]);
		}else{
			subv = Integer.valueOf(sub);
			subv2 = subv;
		}

		int c = 0;
		while (call.data.next(0)){
			// With a 1x1 grid the row becomes one rectangle keyed by its own quoted id. Width and
			// height are absolute differences measured from the column 2/3 corner.
			if ((subv == 1)&&(subv2 == 1)){
				double x = (double)call.data.getDouble(0,2);
				double y = (double)call.data.getDouble(0,3);
				double l = Math.abs((double)call.data.getDouble(0,4)-x);
				double h = Math.abs((double)call.data.getDouble(0,5)-y);

				Rectangle2D.Double shape = new Rectangle2D.Double(x,y,l,h);
				Area area = Area.getInstance();
				area.data = new ShapeReader(new GeometryFactory()).read(shape.getPathIterator(null));
				results.add(area);
				ids.add("'"+call.data.getString(0,1)+"'");
				continue;
			}

			double x = (double)call.data.getDouble(0,2);
			double y = (double)call.data.getDouble(0,3);
			double w = Math.abs((double)call.data.getDouble(0,4)-x);
			double h = Math.abs((double)call.data.getDouble(0,5)-y);
			
			Rectangle2D.Double rect = new Rectangle2D.Double(x,y,w,h);
			//split into cells, converting meter sizes to degrees where requested
			ArrayList<Rectangle2D.Double> list = getGrid(rect,subv,subv2,typeX,typeY);

			for (int i = 0; i < list.size() ; i ++){
				Area area = Area.getInstance();
				area.data = new ShapeReader(new GeometryFactory()).read(list.get(i).getPathIterator(null));

				results.add(area);
				// Grid cells get a running integer id shared across all rows, not the row's own
				// id.
				ids.add(c);
				c ++;
			}
		}
			
		// results and ids are parallel lists, so the area and id at the same index are stored
		// together.
		db.setNewBuffer(results.toArray());
		db.storeData(call.tableName, ids.toArray());
		// The SRID is set on every row of the table, including rows kept from earlier runs when
		// appending.
		db.execQuery("UPDATE "+call.tableName+" SET object=ST_SetSRID(object,4326)");

	}

	/**
	 * Cuts the rectangle into size × size2 cells, x outer and y inner. When a type is 1, the size
	 * is instead turned into an angular step and the count is recomputed as extent/step. For
	 * example, a width of 1.0 with step 0.3 gives a count of 3.33. The loop then runs s1 = 0..3,
	 * so the last cell reaches 1.2, past the main rectangle.
	 */
	public ArrayList<Rectangle2D.Double> getGrid(Rectangle2D.Double mainRectangle, double size, double size2, int typeX, int typeY) {
		double x,y, stepx, stepy;

		x = mainRectangle.getX();
		y = mainRectangle.getY();
		stepx = mainRectangle.getWidth()/size;
		stepy = mainRectangle.getHeight()/size2;

		if (typeX == 1) {
			//size->meters
			stepx = Utils.distToAngle(size);
			size = mainRectangle.getWidth()/stepx;
		}
		if (typeY == 1) {
			//size->meters
			stepy = Utils.distToAngle(size2);
			size2 = mainRectangle.getHeight()/stepy;		
		}

		ArrayList<Rectangle2D.Double> list = new ArrayList<Rectangle2D.Double>();
		for (double s1 = 0; s1 < size;s1 = s1 + 1 ){
			for (double s2 = 0; s2 < size2;s2 = s2 + 1 ){

				Rectangle2D.Double r = new Rectangle2D.Double(x+stepx*s1,y+stepy*s2,stepx,stepy);
				list.add(r);
			}
		}
		return list;
	}



	@Override
	public void storeResult() throws Exception {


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
	public void setGuiChannel(Guichannel gch) {
	}
}
