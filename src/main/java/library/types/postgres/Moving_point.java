/*
 * Converts between PostGIS LINESTRING geometries and the unit list held in data, where each
 * consecutive pair of vertices becomes one unit. Three entry points read geometry: the String
 * constructor parses text, buildUp reads a ResultSet column into a new object, and setFromGeometry
 * refills this object. All three run the same per-segment loop. getSQLValue and getGeometryValue
 * go the other way, turning each unit's begin time back into epoch milliseconds and writing it as
 * the z ordinate. Because the writers read coordinates by fixed index, a change to the unit layout
 * has to be made in all three loops and both writers together.
 */
package library.types.postgres;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;

import library.shape_types.MovingObjectType;
import library.shape_types.SimpleType;
import library.types.TranslationLibrary;

import org.postgis.Geometry;
import org.postgis.PGgeometry;

/**
 * PostGIS-backed moving point stored as a LINESTRING whose z ordinate holds epoch milliseconds.
 * data holds one unit per segment: 6 coordinate strings (x1, y1, x2, y2, m1, m2), then begin and
 * end times as year, month, day, hour, minute, second lists.
 */
public class Moving_point extends library.types.Moving_point {

	public Moving_point() {
	}
	
	/**
	 * Parses the geometry text. On SQLException it throws IllegalArgumentException with the input.
	 */
	public Moving_point(String obj) {
		// A parse failure from PGgeometry surfaces here as SQLException, and nothing is stored,
		// because setData runs only after the whole loop has finished.
		try{
			ArrayList<Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>>> d = new ArrayList<Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>>>();
			/* First recover the linestring */
	        PGgeometry l = new PGgeometry(obj);
			
	        /* Then split the result and create the structure */
	        Geometry g = l.getGeometry();
	        // A LINESTRING of n vertices yields n-1 units. With fewer than two vertices the loop
	        // never runs and data becomes an empty list.
	        for(int i = 0; i < g.numPoints()-1; i++){   	
	        	Calendar c = Calendar.getInstance();
	        	Calendar c2 = Calendar.getInstance();
	        	// z is turned into a string, parsed as a double and truncated to long, so a z of
	        	// 1500.9 becomes 1500 ms. The Calendar then breaks that value into fields in the
	        	// default time zone.
	        	c.setTimeInMillis(Double.valueOf(""+g.getPoint(i).z).longValue());
	        	c2.setTimeInMillis(Double.valueOf(""+g.getPoint(i+1).z).longValue());
	        	Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>> arc = new Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>>();        
	        	ArrayList<String> m = new ArrayList<String>();
	        	m.add(""+g.getPoint(i).x);
	        	m.add(""+g.getPoint(i).y);
	        	m.add(""+g.getPoint(i+1).x);
	        	m.add(""+g.getPoint(i+1).y);
	        	// Indexes 4 and 5 take the m value of the segment's start and end vertex.
	        	// getSQLValue writes them back, and getGeometryValue ignores them.
	        	m.add(""+g.getPoint(i).m);
	        	m.add(""+g.getPoint(i+1).m);
	        	arc.setFirst(m);
	        	Pair<ArrayList<String>,ArrayList<String>> period = new Pair<ArrayList<String>,ArrayList<String>>();
	        	ArrayList<String> p_b = new ArrayList<String>();
	        	p_b.add(c.get(Calendar.YEAR)+"");
	        	// Calendar months count from 0, so January is stored as "1". Only whole seconds
	        	// are kept, so the milliseconds part of z is not in the stored lists.
	        	p_b.add((c.get(Calendar.MONTH)+1)+"");
	        	p_b.add(c.get(Calendar.DAY_OF_MONTH)+"");
	        	p_b.add(c.get(Calendar.HOUR_OF_DAY)+"");
	        	p_b.add(c.get(Calendar.MINUTE)+"");
	        	p_b.add(c.get(Calendar.SECOND)+"");
	        	ArrayList<String> p_e = new ArrayList<String>();
	        	p_e.add(c2.get(Calendar.YEAR)+"");
	        	p_e.add((c2.get(Calendar.MONTH)+1)+"");
	        	p_e.add(c2.get(Calendar.DAY_OF_MONTH)+"");
	        	p_e.add(c2.get(Calendar.HOUR_OF_DAY)+"");
	        	p_e.add(c2.get(Calendar.MINUTE)+"");
	        	p_e.add(c2.get(Calendar.SECOND)+"");
	        	period.setFirst(p_b);
	        	period.setSecond(p_e);
	        	arc.setSecond(period);
	        	d.add(arc);   	
	        }
	        
	        // Replaces any earlier units with the parsed list.
	        this.setData(d);   
		} catch (SQLException e) {
			throw new IllegalArgumentException(obj, e);
		}		
	}

	/**
	 * This is only reported as the binding type. checkCompatibility below does not compare against
	 * it, unlike Period and Sequence.
	 */
	public String getBindDbType() {
		return "geometry";
	}
	
	/**
	 * Like the constructor and setFromGeometry, this also stores each endpoint's m value at
	 * indexes 4 and 5. getSQLValue reads those indexes.
	 */
	public TranslationLibrary buildUp(final ResultSet rs, final int columnId) throws Exception {
		ArrayList<Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>>> d = new ArrayList<Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>>>();
		/* First recover the linestring */
		PGgeometry l = (PGgeometry)rs.getObject(columnId);
		
        /* Then split the result and create the structure */
        Geometry g = l.getGeometry();
        for(int i = 0; i < g.numPoints()-1; i++){   	
        	Calendar c = Calendar.getInstance();
        	Calendar c2 = Calendar.getInstance();
        	c.setTimeInMillis(Double.valueOf(""+g.getPoint(i).z).longValue());
        	c2.setTimeInMillis(Double.valueOf(""+g.getPoint(i+1).z).longValue());
        	Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>> arc = new Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>>();        
        	ArrayList<String> m = new ArrayList<String>();
        	m.add(""+g.getPoint(i).x);
        	m.add(""+g.getPoint(i).y);
        	m.add(""+g.getPoint(i+1).x);
        	m.add(""+g.getPoint(i+1).y);
        	m.add(""+g.getPoint(i).m);
        	m.add(""+g.getPoint(i+1).m);
        	arc.setFirst(m);
        	Pair<ArrayList<String>,ArrayList<String>> period = new Pair<ArrayList<String>,ArrayList<String>>();
        	ArrayList<String> p_b = new ArrayList<String>();
        	p_b.add(c.get(Calendar.YEAR)+"");
        	p_b.add((c.get(Calendar.MONTH)+1)+"");
        	p_b.add(c.get(Calendar.DAY_OF_MONTH)+"");
        	p_b.add(c.get(Calendar.HOUR_OF_DAY)+"");
        	p_b.add(c.get(Calendar.MINUTE)+"");
        	p_b.add(c.get(Calendar.SECOND)+"");
        	ArrayList<String> p_e = new ArrayList<String>();
        	p_e.add(c2.get(Calendar.YEAR)+"");
        	p_e.add((c2.get(Calendar.MONTH)+1)+"");
        	p_e.add(c2.get(Calendar.DAY_OF_MONTH)+"");
        	p_e.add(c2.get(Calendar.HOUR_OF_DAY)+"");
        	p_e.add(c2.get(Calendar.MINUTE)+"");
        	p_e.add(c2.get(Calendar.SECOND)+"");
        	period.setFirst(p_b);
        	period.setSecond(p_e);
        	arc.setSecond(period);
        	d.add(arc);   	
        }
        
        // The parsed units go to a fresh instance, so the object buildUp is called on keeps its
        // own data.
        Moving_point mp = new Moving_point();
        mp.setData(d);   
        return mp;
	}

	/**
	 * Rebuilds data from an already parsed geometry with the same per-segment loop as the
	 * constructor, replacing this object's units. A geometry with fewer than two vertices leaves
	 * data empty.
	 */
	public void setFromGeometry(Geometry g) throws Exception {
		ArrayList<Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>>> d = new ArrayList<Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>>>();
        /* Then split the result and create the structure */
        for(int i = 0; i < g.numPoints()-1; i++){   	
        	Calendar c = Calendar.getInstance();
        	Calendar c2 = Calendar.getInstance();
        	c.setTimeInMillis(Double.valueOf(""+g.getPoint(i).z).longValue());
        	c2.setTimeInMillis(Double.valueOf(""+g.getPoint(i+1).z).longValue());
        	Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>> arc = new Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>>();        
        	ArrayList<String> m = new ArrayList<String>();
        	m.add(""+g.getPoint(i).x);
        	m.add(""+g.getPoint(i).y);
        	m.add(""+g.getPoint(i+1).x);
        	m.add(""+g.getPoint(i+1).y);
        	m.add(""+g.getPoint(i).m);
        	m.add(""+g.getPoint(i+1).m);
        	arc.setFirst(m);
        	Pair<ArrayList<String>,ArrayList<String>> period = new Pair<ArrayList<String>,ArrayList<String>>();
        	ArrayList<String> p_b = new ArrayList<String>();
        	p_b.add(c.get(Calendar.YEAR)+"");
        	p_b.add((c.get(Calendar.MONTH)+1)+"");
        	p_b.add(c.get(Calendar.DAY_OF_MONTH)+"");
        	p_b.add(c.get(Calendar.HOUR_OF_DAY)+"");
        	p_b.add(c.get(Calendar.MINUTE)+"");
        	p_b.add(c.get(Calendar.SECOND)+"");
        	ArrayList<String> p_e = new ArrayList<String>();
        	p_e.add(c2.get(Calendar.YEAR)+"");
        	p_e.add((c2.get(Calendar.MONTH)+1)+"");
        	p_e.add(c2.get(Calendar.DAY_OF_MONTH)+"");
        	p_e.add(c2.get(Calendar.HOUR_OF_DAY)+"");
        	p_e.add(c2.get(Calendar.MINUTE)+"");
        	p_e.add(c2.get(Calendar.SECOND)+"");
        	period.setFirst(p_b);
        	period.setSecond(p_e);
        	arc.setSecond(period);
        	d.add(arc);   	
        }
        this.setData(d);     		
	}

	
	/**
	 * Needs units with six coordinates, as buildUp, setFromGeometry and the constructor give, and
	 * at least one unit. Each unit writes its start vertex and the last unit adds its end, so units
	 * A-B and B-C give "A,B,C". Vertices are x y time m in SRID 4326.
	 */
	public String getSQLValue() {
		String s = "ST_GeomFromText('LINESTRING(";
		// The loop never writes indexes 2 and 3, so a unit's end coordinates are used only for the
		// last unit. For every earlier unit, the next unit's start vertex takes that place.
		for(int unit = 0; unit < data.size(); unit++){
			if(unit == 0){
				// The begin-time list goes back to epoch milliseconds through
				// TranslationUtils.extractCalendar and becomes the z ordinate, mirroring how the
				// readers split z into fields.
				Calendar c = TranslationUtils.extractCalendar(data.get(unit).getSecond().getFirst());			
				s += data.get(unit).getFirst().get(0)+" "+data.get(unit).getFirst().get(1)+" "+c.getTimeInMillis()+" "+data.get(unit).getFirst().get(4);
			}
			else {
				Calendar c = TranslationUtils.extractCalendar(data.get(unit).getSecond().getFirst());			
				s += ","+data.get(unit).getFirst().get(0)+" "+data.get(unit).getFirst().get(1)+" "+c.getTimeInMillis()+" "+data.get(unit).getFirst().get(4);
			}
		}	
		// The closing vertex takes the last unit's end coordinates (indexes 2 and 3), its
		// end-period list and its end m (index 5). With an empty list, data.get(-1) throws before
		// any text is returned.
		Calendar c = TranslationUtils.extractCalendar(data.get(data.size()-1).getSecond().getSecond());				
		s += ","+data.get(data.size()-1).getFirst().get(2)+" "+data.get(data.size()-1).getFirst().get(3)+" "+c.getTimeInMillis()+" "+data.get(data.size()-1).getFirst().get(5);			
		s += ")',4326)";
		return s;
	}

	/**
	 * Returns the live list, so changes made through it alter this object's units.
	 */
	public ArrayList<Pair<ArrayList<String>,Pair<ArrayList<String>,ArrayList<String>>>> getUTab() {
		return data;
	}

	/**
	 * Stores the given list itself, so later changes to that list show up in this object.
	 */
	public void setData(
			ArrayList<Pair<ArrayList<String>, Pair<ArrayList<String>, ArrayList<String>>>> data) {
		this.data = data;
	}
	@Override
	public String toString() {
		return "Moving Point";
	}

	/**
	 * Does nothing and reports false; InitializeTable below behaves the same way.
	 */
	@Override
	public boolean Materialize(Statement st, String name, String id) {
		return false;
	}

	@Override
	public boolean InitializeTable(Statement st, String name) {
		return false;
	}

	@Override
	public SimpleType getShape() {
		return new MovingObjectType(this);
	}
	
	/**
	 * Ignores the type argument and checks the column's value instead: it must be a PGgeometry
	 * whose geometry is a LINESTRING. A failed cast, a NULL column or a read error all land in the
	 * catch and give false.
	 */
	public boolean checkCompatibility(String type, ResultSet obj, int col) {
		try {
			PGgeometry l = (PGgeometry)obj.getObject(col);
			Geometry g = l.getGeometry();
			if(g.getType() != Geometry.LINESTRING)
				return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Same vertex rebuild as getSQLValue but x y time only, with no SRID. It reads only the first
	 * four coordinates of each unit, and needs at least one unit.
	 */
	public String getGeometryValue(){
		String s = "LINESTRING(";
		for(int unit = 0; unit < data.size(); unit++){
			if(unit == 0){
				Calendar c = TranslationUtils.extractCalendar(data.get(unit).getSecond().getFirst());			
				s += data.get(unit).getFirst().get(0)+" "+data.get(unit).getFirst().get(1)+" "+c.getTimeInMillis();
			}
			else {
				Calendar c = TranslationUtils.extractCalendar(data.get(unit).getSecond().getFirst());			
				s += ","+data.get(unit).getFirst().get(0)+" "+data.get(unit).getFirst().get(1)+" "+c.getTimeInMillis();
			}
		}	
		// As in getSQLValue, the closing vertex comes from the last unit's indexes 2 and 3 and its
		// end-period list.
		Calendar c = TranslationUtils.extractCalendar(data.get(data.size()-1).getSecond().getSecond());				
		s += ","+data.get(data.size()-1).getFirst().get(2)+" "+data.get(data.size()-1).getFirst().get(3)+" "+c.getTimeInMillis();			
		s += ")";
		return s;
	}
}
