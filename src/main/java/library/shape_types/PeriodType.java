/*
 * Holds a time period as two Calendars and tests whether a MovingObjectType lies inside it or
 * crosses one of its bounds. A period is built from a Period's six string fields per bound, or
 * from a start and a length in seconds. getTranslationLibray turns it back into a Period by the
 * reverse conversion. A GENERALIZE_PERIOD parameter names a field in types: clone moves the bounds
 * onto the object's first timestamp down to that field, the test runs, and restore puts the saved
 * bounds back. The Shape queries answer false or null, and render draws nothing.
 */
package library.shape_types;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import library.types.Period;
import library.types.TranslationLibrary;
import library.types.postgres.Pair;

/**
 * A time period from begin to end. tbegin and tend hold the calendars saved by clone, which
 * restore puts back.
 */
public class PeriodType implements SimpleType, Data
{
	public Calendar begin = null;
	public Calendar end = null;
	
	/**
	 * Only clone writes these, so they mean something only between a clone and the matching
	 * restore.
	 */
	public Calendar tbegin = null;
	public Calendar tend = null;

	
	/**
	 * Maps the names accepted as GENERALIZE_PERIOD values to Calendar field constants; the static
	 * block at the end of the class fills it once.
	 */
	public static Hashtable<String, Integer> types = new Hashtable<String, Integer>();
	

	
	public PeriodType(Period p)
	{
		// A null Period leaves begin and end null.
		if(p == null)
			return;
		begin = extractCalendar(p.data.getFirst());
		end = extractCalendar(p.data.getSecond());
	}
	
	public PeriodType(Calendar start, int length)
	{
		// begin is the caller's own object, while end is a copy, so advancing end leaves start as
		// it was; for example start 10:00:00 and length 90 give end 10:01:30.
		begin = start;
		end = (Calendar) start.clone();
		end.add(Calendar.SECOND, length);
	}
	
	
	/**
	 * gets the calendar equivalent of an arraylist of data objects
	 * of type string and returns the equivalent calendar object.
	 */
	public Calendar extractCalendar(ArrayList<String> source)
	{
		// Starts from the current time and clears milliseconds, so only the six given fields
		// decide the instant. The six strings are year, one-based month, day, hour of day, minute
		// and second; a non-numeric entry throws NumberFormatException.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND, 0);
		
		
		calendar.set(Calendar.YEAR, new Integer(source.get(0)));
		// Calendar months count from 0, so the one-based string is lowered by one;
		// getTranslationLibray adds the one back.
		calendar.set(Calendar.MONTH, new Integer(source.get(1)) - 1);
		calendar.set(Calendar.DATE, new Integer(source.get(2)));
		calendar.set(Calendar.HOUR_OF_DAY, new Integer(source.get(3)));
		calendar.set(Calendar.MINUTE, new Integer(source.get(4)));
		calendar.set(Calendar.SECOND, new Integer(source.get(5)));
		
		return calendar;
	}
	
	

	public boolean contains(SimpleType other, Hashtable<String, Object> otherParams)
	{
		// otherParams is read only when other is a MovingObjectType; any other kind of shape is
		// never contained. The parameter's toString is used as the field name.
		if(other instanceof MovingObjectType && otherParams.containsKey("GENERALIZE_PERIOD"))
			return containsGeneralized((MovingObjectType)other, otherParams.get("GENERALIZE_PERIOD").toString());
		else if(other instanceof MovingObjectType)
			return contains((MovingObjectType)other);
		else 
			return false;
	}
	

	private boolean containsGeneralized(MovingObjectType other, String name)
	{
		// A name missing from types gives null, and unboxing it throws NullPointerException.
		int field = types.get(name);
		// clone must come before the check and restore after it, because clone replaces begin and
		// end.
		clone(field, other.times1.get(0));
		
		boolean result = contains(other);
		restore();
		return result;
	}


	public boolean contains(MovingObjectType other)
	{
		// Both comparisons are strict: the first start time must be after begin and the last end
		// time before end, so a timestamp equal to either bound is not contained.
		if(other.times1.get(0).after(begin) && other.times2.get(other.times2.size() - 1).before(end))
			return true;
		
		return false;
	}
	
	
	public boolean intersects(MovingObjectType other)
	{
		// A contained object counts as intersecting; otherwise some segment must strictly straddle
		// begin or end.
		if(contains(other))
			return true;
		
		for(int i = 0; i < other.segments.size(); i++)
		{
			// Example: for the period 10:00 to 11:00, a segment from 09:30 to 10:15 straddles
			// begin and gives true, while a segment from 11:10 to 11:40 passes neither test.
			if(other.times1.get(i).before(begin) && other.times2.get(i).after(begin))
				return true;
			else if(other.times1.get(i).before(end) && other.times2.get(i).after(end))
				return true;
		}
		
		return false;

	}


	@Override
	public boolean intersects(SimpleType other, Hashtable<String, Object> otherParams) 
	{
		if(other instanceof MovingObjectType && otherParams.containsKey("GENERALIZE_PERIOD"))
			return intersectGeneralized((MovingObjectType)other, otherParams.get("GENERALIZE_PERIOD").toString());
		else if(other instanceof MovingObjectType)
			return intersects((MovingObjectType)other);
		else 
			return false;
	}


	public boolean intersectGeneralized(MovingObjectType other, String name)
	{
		// Same clone, test and restore order as containsGeneralized, here around the intersection
		// test.
		int field = types.get(name);
		clone(field, other.times1.get(0));
		
		boolean result = intersects(other);
		restore();
		return result;
	}
	
	
	/**
	 * begin and end become again the objects held before clone.
	 */
	private void restore() {
		begin = tbegin;
		end = tend;
	}


	/**
	 * Example with field DATE: bounds at 08:00 and 17:00 keep their hours, minutes and seconds but
	 * take the day, month and year of time, so the period moves onto that day. A field that
	 * matches none of the five cases leaves the copies unchanged.
	 */
	public void clone(int field, Calendar time)
	{
		
		// The calendars held so far are kept for restore; the set calls below modify copies, so a
		// caller's calendar passed to the constructor is left as it was.
		tbegin = begin;
		tend = end;
		begin = (Calendar) tbegin.clone();
		end = (Calendar) tend.clone();
		
		
		// fall through on purpose: each field also copies all coarser fields
		switch(field)
		{
			case(Calendar.MINUTE):
				begin.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
				end.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
			case (Calendar.HOUR_OF_DAY):
				begin.set(Calendar.HOUR_OF_DAY,time.get(Calendar.HOUR_OF_DAY));
				end.set(Calendar.HOUR_OF_DAY,time.get(Calendar.HOUR_OF_DAY));
			case (Calendar.DATE):
				begin.set(Calendar.DATE,time.get(Calendar.DATE));
				end.set(Calendar.DATE,time.get(Calendar.DATE));
			case (Calendar.MONTH):
				begin.set(Calendar.MONTH, time.get(Calendar.MONTH));
				end.set(Calendar.MONTH, time.get(Calendar.MONTH));
			case (Calendar.YEAR):
				begin.set(Calendar.YEAR,time.get(Calendar.YEAR));
				end.set(Calendar.YEAR,time.get(Calendar.YEAR));
		}

		
	}


	/**
	 * Nothing is drawn for a period, and each Shape query below answers false or null, so a period
	 * never matches a point or rectangle and has no bounds or path.
	 */
	@Override
	public void render(Graphics2D g, Color color, double factor) 
	{
		
	}

	

	// getTranslation LIBRARY
	
	@Override
	public TranslationLibrary getTranslationLibray() 
	{
		
		// Reverse of extractCalendar: each bound becomes six strings (year, one-based month, day,
		// hour of day, minute, second), and milliseconds are dropped.
		ArrayList<String> values_begin = new ArrayList<String>();
		ArrayList<String> values_end = new ArrayList<String>();
		
		
		values_begin.add(new StringBuilder().append(begin.get(Calendar.YEAR)).toString());
		values_begin.add(new StringBuilder().append(begin.get(Calendar.MONTH) + 1).toString());
		values_begin.add(new StringBuilder().append(begin.get(Calendar.DATE)).toString());
		values_begin.add(new StringBuilder().append(begin.get(Calendar.HOUR_OF_DAY)).toString());
		values_begin.add(new StringBuilder().append(begin.get(Calendar.MINUTE)).toString());
		values_begin.add(new StringBuilder().append(begin.get(Calendar.SECOND)).toString());
		
		
		values_end.add(new StringBuilder().append(end.get(Calendar.YEAR)).toString());
		values_end.add(new StringBuilder().append(end.get(Calendar.MONTH) + 1).toString());
		values_end.add(new StringBuilder().append(end.get(Calendar.DATE)).toString());
		values_end.add(new StringBuilder().append(end.get(Calendar.HOUR_OF_DAY)).toString());
		values_end.add(new StringBuilder().append(end.get(Calendar.MINUTE)).toString());
		values_end.add(new StringBuilder().append(end.get(Calendar.SECOND)).toString());
		
		Pair<ArrayList<String>, ArrayList<String>> data = new Pair<ArrayList<String>, ArrayList<String>>();
		data.setFirst(values_begin);
		data.setSecond(values_end);
		
		
		// The Period from getInstance has its data replaced by the new pair before it is returned.
		Period period = Period.getInstance();
		period.data = data;
		
		return period;
	}


	@Override
	public boolean contains(Point2D p) {
		return false;
	}


	@Override
	public boolean contains(Rectangle2D r) {
		return false;
	}


	@Override
	public boolean contains(double x, double y) {
		return false;
	}


	@Override
	public boolean contains(double x, double y, double w, double h) {
		return false;
	}


	@Override
	public Rectangle getBounds() {
		return null;
	}


	@Override
	public Rectangle2D getBounds2D() {
		return null;
	}


	@Override
	public PathIterator getPathIterator(AffineTransform at) {
		return null;
	}


	@Override
	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return null;
	}


	@Override
	public boolean intersects(Rectangle2D r) {
		return false;
	}


	@Override
	public boolean intersects(double x, double y, double w, double h) {
		return false;
	}


	/**
	 * Set through setId; the period tests do not read it.
	 */
	public String id = null;

	
	@Override
	public void setId(String id) 
	{
		this.id = id;
	}


	@Override
	public String getId() 
	{
		return id;
	}

	
	
	// Static hash table creation
	static
	{
		// DAY maps to DATE and HOUR to HOUR_OF_DAY; SECOND has no entry, so MINUTE is the finest
		// generalization.
		types.put("YEAR", Calendar.YEAR);
		types.put("MONTH", Calendar.MONTH);
		types.put("DAY", Calendar.DATE);
		types.put("HOUR", Calendar.HOUR_OF_DAY);
		types.put("MINUTE", Calendar.MINUTE);
	}




}
