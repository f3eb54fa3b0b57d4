package library.types.postgres;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import library.shape_types.SimpleType;
import library.types.TranslationLibrary;

import org.apache.log4j.Logger;

/**
 * Ordered list of reachability entries, written as a reach_plot row holding an array of
 * reach_plot_entry rows.
 */
public class ReachabilityPlot extends library.types.ReachabilityPlot {

	private static Logger log = Logger.getLogger(ReachabilityPlot.class);
	@Override
	public String getName() {
		return "Reachability Entry";
	}
	
	public TranslationLibrary buildUp(final ResultSet rs, final int columnId) throws Exception {
		ArrayList<ReachabilityPlotEntry> d = new ArrayList<ReachabilityPlotEntry>();
		String s = rs.getObject(columnId).toString();
		log.debug(s);
		// Drops a three-character prefix. Then every ")," becomes an entry separator and the
		// closing ")})" is removed, leaving entries like (id,reach,core. An empty array, stored as
		// ({}), leaves only ")" and gives no entries.
		s = s.substring(3);
		String[] array = s.equals(")") ? new String[0] : s.replace("\"", "").replaceAll("\\),", ";").replaceAll("\\)\\}\\)", "").split(";");
		for(int i = 0; i < array.length; i++){
			d.add(parseStructure(array[i]));
		}
		ReachabilityPlot c = new ReachabilityPlot();
		c.setData(d);
		return c;
	}
	
	private ReachabilityPlotEntry parseStructure(String s){
		// substring(1) drops the leading "(". An id containing a comma shifts the fields.
		String[] fields = s.substring(1).split(",");
		
		// A wrong field count is only logged. Parsing still goes on, so fewer than three fields
		// throws below and extra fields are ignored.
		if( fields.length!=3 ) {
			log.error("Bad format of the parameters: "+s);
		}
		
		return new ReachabilityPlotEntry(fields[0],
				Double.parseDouble(fields[1]), Double.parseDouble(fields[2]));
	}

	@Override
	public String getBindDbType() {
		return "reach_plot";
	}
	
	public String getSQLValue() {
		String s = "ROW(ARRAY[";
		for(ReachabilityPlotEntry entry : data){
			String e = "ROW(";	
			
			/* Write the value of id, with quotes escaped for the SQL literal */
			e+= "'"+String.valueOf(entry.getId()).replace("'", "''")+"'"+","; 
			/* Write the reachability distance */
			e+= checkInfinityValue(entry.getReachabilityDistance())+",";
			/* Write the core distance */
			e+= checkInfinityValue(entry.getCoreDistance());
			e+=")::reach_plot_entry";
			s+=e+",";
		}
		// Removes the comma after the last entry. The element cast lets an empty array be typed.
		if(!data.isEmpty())
			s = s.substring(0, s.length()-1);
		s+="]::reach_plot_entry[])::"+getBindDbType();
		return s;
	}

	/**
	 * Java prints infinity as "Infinity", which is not a valid unquoted SQL number, so it is
	 * written as Double.MAX_VALUE. Negative infinity and NaN pass through unchanged.
	 */
	private double checkInfinityValue(double val) {
		if(val == Double.POSITIVE_INFINITY){
			return Double.MAX_VALUE;
		}
		return val;
	}

	@Override
	public String toString() {
		return "Clusters";
	}

	/**
	 * Cast fails if centroid holds another type.
	 */
	public Moving_point getCentroid() {
		return (Moving_point)this.centroid;
	}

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
		return null;
	}

	@Override
	public boolean checkCompatibility(String type, ResultSet obj, int col) {
		if(getBindDbType().compareTo(type) == 0)
			return true;
		else
			return false;		
	}
}
