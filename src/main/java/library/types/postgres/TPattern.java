/*
 * Converts a PostgreSQL tpattern column value into a list of region-to-region transitions and back
 * again. buildUp parses the value's text into consecutive pairs of rectangles. Each pair carries a
 * (min, max) string pair, and the whole list travels with the support in a Point. getSQLValue
 * writes the same structure as a ROW literal, emitting each transition's first rectangle plus the
 * last transition's second, so n transitions give n+1 polygons. The type is matched only by column
 * type name and creates no tables.
 */
package library.types.postgres;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import library.shape_types.SimpleType;
import library.shape_types.TPatternType;
import library.types.TranslationLibrary;

import oracle.spatial.geometry.JGeometry;

import org.postgis.Geometry;
import org.postgis.PGgeometry;

public class TPattern extends library.types.TPattern{
	private static final long serialVersionUID = 1L;

	public String getName(){
		return "T-PATTERN";
	}
	
	public TPattern(){
		
	}
	
	public TPattern(Pair<ArrayList<Pair<Pair<JGeometry,JGeometry>,Pair<String,String>>>,Point> d){
		data=d;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public TranslationLibrary buildUp(ResultSet rs,int columnId) throws Exception {
		ArrayList<Pair<Pair<JGeometry,JGeometry>,Pair<String,String>>> d=new ArrayList<Pair<Pair<JGeometry,JGeometry>,Pair<String,String>>>();
		int supp=0;
		String s=rs.getObject(columnId).toString();
		// Splits once on the closing marker of the geometry array: the left part holds the polygon
		// texts, the right part the time bounds and the support.
		String []h=s.split("\"\"\\}\",",2);
		String t[]=h[1].replaceAll("\\{","").replaceAll("\\}","").replaceAll("\"","").split(",");
		ArrayList<Pair<String,String>> time=new ArrayList<Pair<String,String>>();
		// With braces and quotes removed, the right part is all minimum strings, then all maximum
		// strings, then the support; e.g. five tokens give the pairs (t[0],t[2]) and (t[1],t[3]).
		for(int i=0;i<(t.length-1)/2;i++){
			time.add(new Pair(t[i],t[i+(t.length-1)/2]));
		}
		// The last token loses its final character before being read as the integer support.
		String e=t[t.length-1].substring(0, t[t.length-1].length()-1);
		supp=Integer.valueOf(e);
		t=(h[0]+"").subSequence(5, h[0].length()).toString().split("\"\",\"\"");
		ArrayList<PGgeometry> geom=new ArrayList<PGgeometry>();
		// Collection stops at the first entry that does not start with "P", so only the leading
		// polygon texts are kept.
		for(int i=0;i<t.length&&t[i].startsWith("P");i++){
			geom.add(new PGgeometry(t[i]));
		}
		// Each consecutive pair of regions forms one transition and takes time pair i-1, so n
		// regions need at least n-1 time pairs. Each region becomes a rectangle whose opposite
		// corners are its vertices 0 and 2.
		for(int i=1;i<geom.size();i++){
			Geometry r=geom.get(i-1).getGeometry();
			JGeometry jg1=new JGeometry(r.getPoint(0).x, r.getPoint(0).y, r.getPoint(2).x, r.getPoint(2).y,4230);
			r=geom.get(i).getGeometry();
			JGeometry jg2=new JGeometry(r.getPoint(0).x, r.getPoint(0).y, r.getPoint(2).x, r.getPoint(2).y,4230);
			d.add(new Pair(new Pair(jg1,jg2),time.get(i-1)));
		}
		TPattern tp=new TPattern();
		// The support rides in the Point's x; y stays 0.
		tp.setData(new Pair<ArrayList<Pair<Pair<JGeometry,JGeometry>,Pair<String,String>>>,Point>(d,new Point(supp,0)));
		return tp;
	}

	@Override
	public String getBindDbType() {
		return "tpattern";
	}


	@Override
	public String getSQLValue() {
		try{
			String geometries="'{\"";
			String min="'{";
			String max="'{";
			for(int i=0;i<data.getFirst().size();i++){
				Rectangle2D s=data.getFirst().get(i).getFirst().getFirst().createShape().getBounds2D();
				geometries+=createRegion(s)+"\",\"";
				if(i!=0){
					min+=",";
					max+=",";
				}
				min+=data.getFirst().get(i).getSecond().getFirst();
				max+=data.getFirst().get(i).getSecond().getSecond();
			}
			Rectangle2D s=data.getFirst().get(data.getFirst().size()-1).getFirst().getSecond().createShape().getBounds2D();
			geometries+=createRegion(s)+"\"}'";
			min+="}'";
			max+="}'";
			String r="ROW(";
			r+=geometries+","+min+","+max+","+data.getSecond().x;
			r+=")";
			return r;
		}catch(Exception e){
			return "";
		}
	}

	/**
	 * Builds a closed five-point ring around the bounding box; x=1, y=2, w=3, h=4 gives
	 * POLYGON((1.0 2.0,4.0 2.0,4.0 6.0,1.0 6.0,1.0 2.0)).
	 */
	private String createRegion(Rectangle2D s) {
		return "POLYGON(("+ s.getX() +" "+ s.getY() +","+ (s.getX()+s.getWidth()) +" "+ s.getY() +
		","+ (s.getX()+s.getWidth()) +" "+ (s.getY()+s.getHeight()) +","+ s.getX() +" "+ (s.getY()+s.getHeight()) +
		","+ s.getX() +" "+ s.getY() +"))";
	}

	public Pair<ArrayList<Pair<Pair<JGeometry,JGeometry>,Pair<String,String>>>,Point> getUTab() {
		return data;
	}

	public void setData(
			Pair<ArrayList<Pair<Pair<JGeometry, JGeometry>, Pair<String, String>>>, Point> data) {
		this.data=data;
	}
	@Override
	public String toString(){
		return "TPATTERN";
	}
	@Override
	public boolean Materialize(Statement st,String name,String id){
		return false;
	}
	@Override
	public boolean InitializeTable(Statement st, String name) {
		return false;
	}
	@Override
	public SimpleType getShape() {
		return new TPatternType(this);
	}
	@Override
	public boolean checkCompatibility(String type, ResultSet obj,int col) {
		if(getBindDbType().compareTo(type)==0){
			return true;
		}
		return false;
	}

}
