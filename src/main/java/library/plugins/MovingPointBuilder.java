/*
 * Reads raw rows from the data-source query and groups consecutive rows by object id into parallel
 * x, y, m and time lists. Each group goes to the reconstructor to obtain moving points, which are
 * buffered and written to the destination table in batches. setParams must run before execute,
 * which relies on the database manager, table and parameters it stores.
 */
package library.plugins;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Objects;

import algorithm.builder.DefaultMovingPointReconstructor;

import library.types.Moving_point;

import system.dbmanager.DBManager;
import system.dbmanager.Static;
import system.language.Query;
import system.rabbit.Guichannel;

/*
 * builds the trajectories of the objects from their raw points
 * (source columns: 1 object id, 2 lon, 3 lat, 4 time; ordered by object and time)
 */
public class MovingPointBuilder implements GenericPlugin {

	private Hashtable<String,Object> params;
	private DBManager db;
	private String tableName;

	private DefaultMovingPointReconstructor rec;
	private ArrayList<Moving_point> results = new ArrayList<Moving_point>();
	/**
	 * Handed to the reconstructor with each object and then to storeData; it is cleared together
	 * with results after every write.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	/**
	 * Per-point buffers for the object being read; build clears them after each object, so they
	 * only ever hold one object's points.
	 */
	private ArrayList<Double> x = new ArrayList<Double>(), y = new ArrayList<Double>(), m = new ArrayList<Double>();
	private ArrayList<Calendar> t = new ArrayList<Calendar>();

	public void setParams(Hashtable<String, Object> params) throws Exception {
		this.params = params;
		db = (DBManager) params.get("*DBMANAGER");
		tableName = (String) params.get("*DESTINATION");
	}

	public void execute() throws Exception {
		db.initStore(Moving_point.getInstance(), tableName);
		rec = new DefaultMovingPointReconstructor(params);
		String pattern = (String) params.get("SOURCE_PATTERN");
		// Without SOURCE_PATTERN, column 4 must match year-month-day hour:minute:second; text that
		// does not match makes parse throw and aborts execute.
		SimpleDateFormat formatter = new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern);
		ResultSet rs = ((Query) params.get("*DATASOURCE")).res;
		String uid = null;
		while (rs.next()) {
			String id = rs.getString(1);
			//a new object: build the trajectories of the previous one
			if (x.size() > 0 && !Objects.equals(uid, id)) build(uid, false);
			uid = id;
			x.add(rs.getDouble(2));
			y.add(rs.getDouble(3));
			m.add(0.0);
			Calendar c = Calendar.getInstance();
			c.setTime(formatter.parse(rs.getString(4)));
			t.add(c);
		}
		// Flushes the final object with last set, which also writes everything still buffered; an
		// empty result set stores nothing.
		if (x.size() > 0) build(uid, true);
	}

	/** reconstructs the points collected for uid, storing the buffer when full or at the end */
	private void build(String uid, boolean last) throws SQLException {
		results.addAll(rec.reconstructMovingPoint(x, y, m, t, ids, uid));
		x.clear(); y.clear(); m.clear(); t.clear();
		// With COMMIT_SIZE 100, a write happens only once more than 100 results have accumulated,
		// or at the end.
		if (results.size() > Static.COMMIT_SIZE || last) {
			db.setNewBuffer(results.toArray());
			db.storeData(tableName, ids.toArray());
			results.clear();
			ids.clear();
		}
	}

	public void storeResult() throws Exception {
	}

	public ArrayList<String> getParameters() {
		return null;
	}

	public ArrayList<String> getTablesResult() {
		return null;
	}

	public void setGuiChannel(Guichannel gch) {
	}
}
