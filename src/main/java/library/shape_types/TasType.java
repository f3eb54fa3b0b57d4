package library.shape_types;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;

import library.types.TranslationLibrary;
import library.types.postgres.Pair;

public class TasType implements SimpleType, Model {
	public ArrayList<String> pattern; //list of symbols which compose the TAS pattern
	public ArrayList<Pair<String, String>> times; //list of time intervals between two symbols of the pattern
													// >[min, max]
	
	/**creates a new TAS from a string and saves into pattern and times 
	 * @param data -string which contains the TAS pattern, for example:
	 * "TAS: 'A (2.0,3.0)> B (2.0,4.0)> C (10.0,11.0)> A (0.0,1.0)> A'"
	 */
	public TasType(String data) {
		pattern = new ArrayList<String>();
		times = new ArrayList<Pair<String,String>>();
		// After the prefix and quotes are stripped, splitting on ")> " leaves tokens like "A
		// (2.0,3.0". Splitting on " (" then gives the symbol "A" and "2.0,3.0", whose two halves
		// become the interval.
		data=data.replaceFirst("TAS: ", "").replace("'", "");
		String[] tokens = data.split("\\)> ");
		for(int i=0; i<tokens.length; i++)
		{
			if(i<(tokens.length-1))
			{
				String[] t = tokens[i].split(" \\(", 2);
				pattern.add(t[0]); //adds symbol into pattern array
				times.add(new Pair<String, String>(t[1].split(",")[0], t[1].split(",")[1])); //adds time interval into times array
			} else pattern.add(tokens[i].trim());
		}
	}
	
	public boolean contains(SimpleType d2, Hashtable<String, Object> otherParams) {
		return false;
	}

	public TranslationLibrary getTranslationLibray() {
		return null;
	}

	public boolean intersects(SimpleType d2, Hashtable<String, Object> otherParams) {
		return false;
	}

	public void render(Graphics2D g, Color color, double scale) {
		
	}

	public boolean contains(Point2D p) {
		return false;
	}

	public boolean contains(Rectangle2D r) {
		return false;
	}

	public boolean contains(double x, double y) {
		return false;
	}

	public boolean contains(double x, double y, double w, double h) {
		return false;
	}

	public Rectangle getBounds() {
		return null;
	}

	public Rectangle2D getBounds2D() {
		return null;
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return null;
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return null;
	}

	public boolean intersects(Rectangle2D r) {
		return false;
	}

	public boolean intersects(double x, double y, double w, double h) {
		return false;
	}

	public boolean entails(Data obj, String id, Hashtable<String, Object> otherParams)
	{
		// The sequence text is read as alternating time and symbol: "SEQ: 1 A 3 B" gives {"1",
		// "A", "3", "B"}.
		String[] seq = ((SequenceType)obj).data.replaceFirst("SEQ: ", "").split(" ");
		
		int value = check(seq, pattern, times, -1, 0, 0);
		if(value>0) return true;
		else return false;
	}
	
	/**
	 * checks if the pattern can be found into the sequence
	 */
	private int check(String[] seq, ArrayList<String> pattern, ArrayList<Pair<String, String>> times, int cutime, int pos, int r) {
		// Every symbol of the pattern has been placed, so the sequence matches.
		if(pos == pattern.size()) {
			return 1;
		}
		
		if(r>0) return 1;
		
		int diff = 0;
		int prev = cutime; // time of the previous symbol
		
		// Each pass takes the next occurrence of the current symbol after cutime, so a later
		// occurrence is tried when an earlier one fails. With pattern A (2.0,3.0)> B and sequence
		// 1 A 3 B, A gives diff 2 and cutime 1. B then gives diff 2, which lies inside [2, 3], so
		// the pattern matches.
		while(diff!=-1)
		{
			diff = find(seq, pattern.get(pos), cutime, pos);
			cutime = cutime + diff;
			
			if(pos > 0) //I've to take into account the intervals between symbols
			{
				// Bounds are truncated to int, so "2.5" acts as 2.
				int time1 = Double.valueOf(times.get(pos-1).getFirst()).intValue();
				int time2 = Double.valueOf(times.get(pos-1).getSecond()).intValue();
				
				if(diff == -1 || cutime - prev < time1 || cutime - prev > time2) //the gap from the previous symbol isn't inside the time interval
					continue;
				
				r=r+check(seq, pattern, times, cutime, pos+1, r);
			} else //beginning of the search
			{
				if(diff == -1) continue;
				r=r+check(seq, pattern, times, cutime, pos+1, r);
			}
			if(r>0)
				break;
		}
		
		if(r>0) return 1;
		else return 0;
	}
	
	/**
	 * Returns the distance from cutime to the first later time carrying elem, or -1 if there is
	 * none. Starting from -1 lets an event at time 0 be found.
	 */
	private int find(String[] seq, String elem, int cutime, int pos) //cutime == -1 on the first search
	{
		for(int i=0; i<seq.length; i=i+2)
		{
			// Times sit at even indices and symbols at odd ones.
			if(seq[i+1].compareTo(elem)==0 && Double.valueOf(seq[i]).intValue()>cutime)
				//check if the actual symbol is the searching symbol and its interval it's higher than actual time
			{
				return Double.valueOf(seq[i]).intValue()-cutime;
			}
		}
	
		return -1;
	}
	
	public String id=null;
	
	public void setId(String id)
	{
		this.id=id;
	}
	
	public String getId()
	{
		return id;
	}

}
