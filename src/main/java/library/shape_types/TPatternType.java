package library.shape_types;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Objects;

import library.types.TPattern;
import library.types.TranslationLibrary;
import library.types.postgres.Pair;

import oracle.spatial.geometry.JGeometry;

/**
 * It defines a GO_StkPatt, and all the relative methods that have to be provided for any 
 * moving object model.
 */
public class TPatternType implements SimpleType, Model {
	public ArrayList<Rectangle2D.Double> regions;
	
	public ArrayList<Double> min;
	public ArrayList<Double> max;
	
	public boolean selected;
	
	public int support;
	
	public boolean hide;
	
	private final static int
    /**size of the arrow key part, in pixels*/
    ARROW_SIZE = 6;
														
	/**
	 * Builds the pattern from a TPattern: one region per unit plus the final region of the last unit,
	 * and one time interval per unit.
	 */
	public TPatternType(TPattern obj)
	{
		regions = new ArrayList<Rectangle2D.Double>();
		min = new ArrayList<Double>();
		max = new ArrayList<Double>();
		selected=false;
		hide = false;
		
		// Each unit holds a start and an end rectangle plus a [min, max] interval as strings. The
		// x of the Point holds the support.
		Pair<ArrayList<Pair<Pair<JGeometry,JGeometry>,Pair<String, String>>>,Point> data = obj.data;
		
		setSupport(data.getSecond().x);
		
		// Runs one pass past the last unit, so n units give n+1 regions and n intervals. The extra
		// pass takes the end rectangle of the last unit. At least one unit is required, since that
		// pass reads unit-1.
		for(int unit=0; unit<=data.getFirst().size(); unit++)
		{
			if(unit<data.getFirst().size())
			{
				double[] ordinates=data.getFirst().get(unit).getFirst().getFirst().getOrdinatesArray();
				// Ordinates are two corners, minX, minY, maxX, maxY: {1, 2, 4, 6} becomes x=1,
				// y=2, width 3, height 4.
				Rectangle2D.Double r=new Rectangle2D.Double(ordinates[0], ordinates[1], ordinates[2]-ordinates[0], ordinates[3]-ordinates[1]);
				addNewRegion(r);
				addNewInterval(new Double(data.getFirst().get(unit).getSecond().getFirst()), new Double(data.getFirst().get(unit).getSecond().getSecond()));
			} else
			{
				double[] ordinates=data.getFirst().get(unit-1).getFirst().getSecond().getOrdinatesArray();
				Rectangle2D.Double r=new Rectangle2D.Double(ordinates[0], ordinates[1], ordinates[2]-ordinates[0], ordinates[3]-ordinates[1]);
				addNewRegion(r);
			}
		}
	}
	
	public TPatternType()
	{
		regions = new ArrayList<Rectangle2D.Double>();
		min = new ArrayList<Double>();
		max = new ArrayList<Double>();
		selected=false;
		hide = false;
	}
	
	/**
	 * Equality needs the same id, and the same regions and intervals in the same order. Support,
	 * selected and hide are not compared.
	 */
	public boolean equals(Object o)
	{
		if(o instanceof TPatternType)
		{
			TPatternType tp = (TPatternType)o;
			if(Objects.equals(this.getId(), tp.getId())
					&& this.regions.equals(tp.regions)
					&& this.min.equals(tp.min)
					&& this.max.equals(tp.max))
				return true;
			else return false;
		}
		return false;
	}
	
	/**
	 * It tests if a specified Point2D is inside the boundary of the shape (for each obj).
	 * 
	 * @param point - specified Point2D.
	 * @return true if the specified Point2D is inside the boundary of the shape.
	 */
	public boolean contains(Point2D point) {
		for(int i=0; i<regions.size(); i++)
		{
			if(regions.get(i).contains(point))
				return true;
		}
		
		return false;
	}

	/**
	 * It tests if a specified Rectangle2D is entirely inside one of the regions.
	 * 
	 * @param rectangle - specified Rectangle2D.
	 * @return true if a region contains the specified Rectangle2D.
	 */
	public boolean contains(Rectangle2D rectangle) {
		for(int i=0; i<regions.size(); i++)
		{
			if(regions.get(i).contains(rectangle))
				return true;
		}
		
		return false;
	}
	
	/**
	 * It tests if a specified TPatternType is inside the boundary of the TPatternType 
	 * 
	 * @param other - a TPatternType
	 * @return true if a specified TPatternType is inside the boundary of the TPatternType.
	 */
	public boolean contains(TPatternType other) {
		// Compares region by region from the start. Each region of other must lie inside the
		// region at the same index here, and each interval here must enclose the one in other. The
		// interval at the index of the last region of other is not checked.
		if(other.regions.size()>regions.size())
			return false;
		for(int i=0; i<other.regions.size(); i++)
		{
			if(!regions.get(i).contains(other.regions.get(i)))
				return false;
			if(i<(other.regions.size()-1) && (min.get(i)>other.min.get(i) || max.get(i)<other.max.get(i)))
				return false;
		}
		
		return true;
	}
	
	/**
	 * It tests if a specified coordinate is inside the boundary of the shape (for each obj).
	 * 
	 * @param x,y - specified coordinates.
	 * @return true if a specified Point2D is inside the boundary of the shape.
	 */
	public boolean contains(double x, double y) {
		for(int i=0; i<regions.size(); i++)
		{
			if(regions.get(i).contains(x, y))
				return true;
		}
		
		return false;
	}

	/**
	 * It tests if a specified rectangular area is entirely inside one of the regions.
	 * 
	 * @param x,y,w,h - specified rectangular area.
	 * @return true if a region contains the specified rectangular area.
	 */
	public boolean contains(double x, double y, double w, double h) {
		for(int i=0; i<regions.size(); i++)
		{
			if(regions.get(i).contains(x, y, w, h))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Starts the match at the first region, over the whole lifespan of the trajectory.
	 */
	public boolean contains(MovingObjectType traj)
	{
		return checkMatch(traj, traj.getMinTime(), traj.getMaxTime(), 0);
	}
	
	/**
	 * Matches region id against the part of traj inside [begin, end], then recurses on the next
	 * region for each piece that falls inside this one. Returns true once a chain reaches the last
	 * region.
	 */
	private boolean checkMatch(MovingObjectType traj, Calendar begin, Calendar end, int id)
	{
		MovingObjectType seg = traj.st_AtPeriod(begin, end);
		if(seg==null) return false;
		
		AreaType at = new AreaType(regions.get(id));
		MovingObjectType[] ints = seg.st_Intersect(at);
		
		if(ints==null || ints.length==0)
			return false;
		
		boolean res=false;
		for(int i=0; i<ints.length; i++)
		{
			try
			{
				seg=ints[i];
				
				if(id==regions.size()-1)
				{
					res=true;
					break;
				} else
				{
					// The next region must be reached between min and max seconds after this
					// piece. A piece from 100 s to 130 s with interval [2, 5] gives a window of
					// 102 s to 135 s. longValue drops the fraction first, so 2.7 counts as 2000
					// ms.
					Calendar new_t0 = Calendar.getInstance();
					new_t0.setTimeInMillis(seg.getMinTime().getTimeInMillis()+new Double(min.get(id).longValue()*1000.0).longValue());
					Calendar new_t1 = Calendar.getInstance();
					new_t1.setTimeInMillis(seg.getMaxTime().getTimeInMillis()+new Double(max.get(id).longValue()*1000.0).longValue());
					
					res = checkMatch(traj, new_t0, new_t1, id+1);
					if(res) break;
				}
			} catch(Exception e)
			{
				// An exception on one piece counts as no match for that piece, and the loop goes
				// on with the next one.
				res=false;
			}
		}
		
		return res;
	}

	/**
	 * It returns the smallest Rectangle that contains all the regions.
	 * 
	 * @return a Rectangle object that contains all the regions.
	 */
	public Rectangle getBounds() {
		// Stays null when there are no regions; getBounds2D does the same.
		Rectangle r=null;
		for(int i=0; i<regions.size(); i++)
		{
			if(r==null)
				r=regions.get(i).getBounds();
			else r=r.union(regions.get(i).getBounds());
		}
		
		return r;
	}

	/**
	 * It returns the high precision Rectangle that contains all the regions.
	 * 
	 * @return a Rectangle2D object that contains all the regions.
	 */
	public Rectangle2D getBounds2D() {
		Rectangle2D r=null;
		for(int i=0; i<regions.size(); i++)
		{
			if(r==null)
				r=regions.get(i).getBounds2D();
			else
				Rectangle2D.union(r, regions.get(i).getBounds2D(), r);
		}
		
		return r;
	}

	public PathIterator getPathIterator(AffineTransform at) {
		
		GeneralPath ml=new GeneralPath();
		for(int i=0; i<regions.size(); i++)
		{
			// connect is false, so each rectangle stays a separate subpath instead of being joined
			// to the previous one.
			ml.append(regions.get(i), false);
		}
		
		return ml.getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		
		GeneralPath ml=new GeneralPath();
		for(int i=0; i<regions.size(); i++)
		{
			ml.append(regions.get(i), false);
		}
		
		return ml.getPathIterator(at, flatness);
	}

	/**
	 * It tests if the interior of the shape intersects the interior of a specified Rectangle (for each obj).
	 * 
	 * @param re - a specified rectangular area.
	 * @return true if the interior of the shape intersects the interior of a specified Rectangle.
	 */
	public boolean intersects(Rectangle2D re) {
		for(int i=0; i<regions.size(); i++)
		{
			if(regions.get(i).intersects(re))
				return true;
		}
		
		return false;
	}

	/**
	 * It tests if the interior of the shape intersects the interior of a specified rectangular area (for each obj).
	 * 
	 * @param x,y,w,h - specified coordinates.
	 * @return true if the interior of the shape intersects the interior of a specified rectangular area.
	 */
	public boolean intersects(double x, double y, double w, double h) {
		for(int i=0; i<regions.size(); i++)
		{
			if(regions.get(i).intersects(x, y, w, h))
				return true;
		}
		
		return false;
	}

	public void setSupport(int supp) {
		support=supp;
	}
	
	public void addNewRegion(Rectangle2D.Double r)
	{
		regions.add(r);
	}
	
	public void addNewInterval(Double lowerBound, Double upperBound)
	{
		min.add(lowerBound);
		max.add(upperBound);
	}

	public void render(Graphics2D g, Color color, double scale) {
		if(hide)
			return;
		
		// Alpha 150 of 255 keeps overlapping regions and whatever lies beneath them visible.
		Color c=new Color(color.getRed(), color.getGreen(), color.getBlue(), 150);
		g.setPaint(c);
		for(int i=0; i<regions.size(); i++)
		{
			g.fill(regions.get(i));
		}
		
		
		g.setPaint(Color.black);
		// Draws a line between the centres of consecutive regions, showing the order of the
		// pattern.
		for(int i=0; i<regions.size()-1; i++)
		{
			Line2D l = new Line2D.Double(
				regions.get(i).getBounds2D().getCenterX(),
				regions.get(i).getBounds2D().getCenterY(),
				regions.get(i+1).getBounds2D().getCenterX(),
				regions.get(i+1).getBounds2D().getCenterY());
			
			g.draw(l);
			
			// Marks the centre of the last region with a square 5/scale wide, so it stays 5 pixels
			// on screen at any zoom. At scale 2 it is 2.5 units wide.
			if(i==regions.size()-2)
			{
				Rectangle2D.Double r = new Rectangle2D.Double(
						regions.get(i+1).getBounds2D().getCenterX()-2.5/scale,
						regions.get(i+1).getBounds2D().getCenterY()-2.5/scale,
						5.0/scale, 5.0/scale);
				g.draw(r);
			}
		}
	}

	public int getSize() {
		return regions.size();
	}

	public int getSupport() {
		return support;
	}
	
	public double getMin(int n)
	{
		return min.get(n);
	}
	
	public double getMax(int n)
	{
		return max.get(n);
	}

	public boolean entails(Data obj, String id, Hashtable<String, Object> otherParams) {
		if(obj instanceof MovingObjectType)
			return contains((MovingObjectType)obj);
		return false;
	}

	public boolean contains(SimpleType d2,
			Hashtable<String, Object> otherParams) {
		// An area is tested by its bounding box only.
		if(d2 instanceof AreaType)
			return contains(d2.getBounds2D());
		if(d2 instanceof TPatternType)
			return contains((TPatternType)d2);
		return false;
	}

	public boolean intersects(SimpleType d2,
			Hashtable<String, Object> otherParams) {
		if(d2 instanceof AreaType)
			return intersects(d2.getBounds2D());
		return false;
	}

	public TranslationLibrary getTranslationLibray() {
		int[] eleminfo={1,1003,3};
		ArrayList<Pair<Pair<JGeometry,JGeometry>,Pair<String, String>>>d=new ArrayList<Pair<Pair<JGeometry,JGeometry>,Pair<String, String>>>();
		
		// Rebuilds one unit per pair of consecutive regions, in the same corner order the
		// constructor reads, with the interval at the index of the first region. The support goes
		// back into x of the Point, with y set to 0.
		for(int i=0; i<regions.size()-1; i++)
		{
			Rectangle2D.Double r = regions.get(i);
			Rectangle2D.Double r2 = regions.get(i+1);
			Pair<Pair<JGeometry,JGeometry>,Pair<String, String>> unit=new Pair<Pair<JGeometry,JGeometry>,Pair<String, String>>();
			unit.setFirst(new Pair<JGeometry,JGeometry>
				(new JGeometry(0,0, eleminfo, new double[]{r.x,r.y,r.x+r.width,r.y+r.height}),
				new JGeometry(0,0, eleminfo, new double[]{r2.x,r2.y,r2.x+r2.width,r2.y+r2.height})));
			// Intervals go back as the string form of the Double, so 2.0 becomes "2.0".
			unit.setSecond(new Pair<String, String>(min.get(i)+"", max.get(i)+""));
			d.add(unit);
		}
		TPattern tp = TPattern.getInstance();
		tp.data=new Pair<ArrayList<Pair<Pair<JGeometry,JGeometry>,Pair<String, String>>>,Point>(d, new Point(support,0));
		return tp;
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
