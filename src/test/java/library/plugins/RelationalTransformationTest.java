/*
 * Feeds RELATIONALTRANSFORMATION one input type per test and checks the flat rows it writes to
 * b_rel_out. input builds every source table once through table. run sends the job with an
 * optional WHERE clause and returns the rows of a given read query, and POINTS is the read shared
 * by the moving-point and flock cases. All tests write the same output table, so each one reads it
 * right after its own job.
 */
package library.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import system.ServerHarness;

/** One input table per type, b_rel_<type>(id text, object <type>); times from 2020-01-01 10:00 UTC. */
public class RelationalTransformationTest {

	static final String T0 = "1577872800000", T1 = "1577872900000", T2 = "1577873100000"; // +100 s, +300 s

	/**
	 * Drops and recreates b_rel_<type> with an object column of the given SQL type; each row
	 * string must be a complete parenthesised VALUES tuple.
	 */
	static void table(String type, String column, String... rows) throws Exception {
		ServerHarness.sql("DROP TABLE IF EXISTS b_rel_" + type, "CREATE TABLE b_rel_" + type + "(id text, object " + column + ")",
				"INSERT INTO b_rel_" + type + " VALUES " + String.join(",", rows));
	}

	@BeforeClass
	public static void input() throws Exception {
		table("mp", "geometry", "('M1',ST_GeomFromText('LINESTRING(0 0 " + T0 + " 0,1 0 " + T1 + " 0,1 1 " + T2 + " 0)',4326))",
				"('M2',ST_GeomFromText('LINESTRING(5 5 " + T0 + " 0,5 5 " + T1 + " 0)',4326))");
		table("flock", "flock", "('F1',ROW('{\"a\",\"b\"}','LINESTRING(0 0 " + T0 + " 0,1 0 " + T1 + " 0')::flock)");
		table("cluster", "cluster", "('C1',ROW('{\"a\",\"b\"}')::cluster)", "('C2',ROW('{\"c\"}')::cluster)");
		table("plot", "reach_plot", "('R1',ROW(ARRAY[ROW('t1',1.5,2)::reach_plot_entry,ROW('t2',0.5,1)::reach_plot_entry])::reach_plot)",
				"('R2',ROW(ARRAY[ROW('t3',1,1)::reach_plot_entry])::reach_plot)");
		table("tas", "text", "('T1','TAS: A (2.0,3.0)> B (4.0,5.0)> C ')", "('T2','TAS: A (1.0,2.0)> B')");
		table("cp", "cpattern", "('P1',ROW('{\"POLYGON((0 0,0 1,1 1,1 0,0 0))\",\"POLYGON((2 2,2 3,3 3,3 2,2 2))\"}','{1,2}','{5,6}',7)::cpattern)");
		table("stop", "geometry", "('M1',ST_GeomFromText('LINESTRING(0 0 " + T0 + " 0,1 0 " + T1 + " 0)',4326))",
				"('M2',ST_GeomFromText('POINT(5 5 " + T0 + " 0)',4326))");
		table("seq", "text", "('S1','SEQ: 0 home 0 station 1 park 3 office ')", "('S2','SEQ: 2 gym ')", "('S3','SEQ: 0 a 1 b 1')");
	}

	static List<String> run(String type, String where, String read) throws Exception {
		// where is appended as it is, so it needs its own leading space, or it is empty when there
		// are no parameters.
		JsonObject r = ServerHarness.request("CREATE RESULT TABLE b_rel_out EXECUTING RELATIONALTRANSFORMATION FROM (SELECT * FROM b_rel_"
				+ type + " ORDER BY id)" + where);
		assertEquals(r.toString(), "OK", r.get("status").getAsString());
		return ServerHarness.rows(read);
	}

	/**
	 * The float8 casts fix how the numbers print, which is why the expected strings read 1 and
	 * 100; speed is rounded to 3 places first.
	 */
	static final String POINTS = "SELECT id, progressive, datetime, lon::float8, lat::float8, point_type, timegap::float8, round(speed, 3)::float8"
			+ " FROM b_rel_out ORDER BY id, progressive";

	@Test
	public void movingPointsGiveOneRowPerPoint() throws Exception {
		// point_type is 1 for the first point, 0 inside and 2 for the last. timegap is the seconds
		// to the next point (100, then 200, then 0). Both M1 legs span one degree, so doubling the
		// gap halves the speed.
		assertEquals(List.of("M1|0|2020-01-01 10:00:00|0|0|1|100|4002.156", "M1|1|2020-01-01 10:01:40|1|0|0|200|2001.078",
				"M1|2|2020-01-01 10:05:00|1|1|2|0|0", "M2|0|2020-01-01 10:00:00|5|5|1|100|0",
				"M2|1|2020-01-01 10:01:40|5|5|2|0|0"), run("mp", "", POINTS));
	}

	@Test
	public void flocksGiveThePointsOfTheirCentroid() throws Exception {
		// F1's line repeats M1's first leg, so its rows match M1's first values, except that
		// point_type 2 marks its last point.
		assertEquals(List.of("F1|0|2020-01-01 10:00:00|0|0|1|100|4002.156", "F1|1|2020-01-01 10:01:40|1|0|2|0|0"),
				run("flock", "", POINTS));
	}

	@Test
	public void clustersGiveOneRowPerMember() throws Exception {
		assertEquals(List.of("C1|a", "C1|b", "C2|c"), run("cluster", "", "SELECT * FROM b_rel_out ORDER BY id, idt"));
	}

	@Test
	public void theFirstReachabilityPlotGivesOneRowPerEntry() throws Exception {
		// Only R1's entries appear, numbered by ord from 0; R2's t3 is not in the output.
		assertEquals(List.of("t1|0|1.5|2", "t2|1|0.5|1"),
				run("plot", "", "SELECT id, ord, reachdist::float8, coredist::float8 FROM b_rel_out ORDER BY ord"));
	}

	@Test
	public void tasGiveOneRowPerItemWithTheIntervalAfterIt() throws Exception {
		// Each item gets the interval written after it; the last item has none and gets -1 for
		// both bounds.
		assertEquals(List.of("T1|0|A|2|3", "T1|1|B|4|5", "T1|2|C|-1|-1", "T2|0|A|1|2", "T2|1|B|-1|-1"),
				run("tas", "", "SELECT id, progressive, item, min_time::float8, max_time::float8 FROM b_rel_out ORDER BY id, progressive"));
	}

	@Test
	public void cPatternsGiveOneRowPerRegion() throws Exception {
		// The second array lands in value and the third in itemset, with one row per region; the
		// trailing 7 appears in no column.
		assertEquals(List.of("P1|POLYGON((0 0,0 1,1 1,1 0,0 0))|5|1", "P1|POLYGON((2 2,2 3,3 3,3 2,2 2))|6|2"),
				run("cp", "", "SELECT id, ST_AsText(ST_Normalize(region)), itemset::float8, value::float8 FROM b_rel_out ORDER BY itemset"));
	}

	@Test
	public void sequencesOfAtLeastMinSizeItemsetsGiveOneRowPerItem() throws Exception {
		// S1's itemsets 0, 1 and 3 come out as 0, 1 and 2. S2 holds one itemset, below MIN_SIZE 2,
		// and gives no row. S3's trailing 1 adds no item.
		assertEquals(List.of("S1|0|home", "S1|0|station", "S1|1|park", "S1|2|office", "S3|0|a", "S3|1|b"),
				run("seq", " WHERE RELATIONALTRANSFORMATION.MIN_SIZE=2", "SELECT * FROM b_rel_out ORDER BY id, itemset, item"));
	}

	@Test
	public void aTrackWithoutSegmentsGivesAnError() throws Exception {
		// M2 is a single point: its rows cannot be made, and the reply must not say OK
		JsonObject r = ServerHarness.request("CREATE RESULT TABLE b_rel_out EXECUTING RELATIONALTRANSFORMATION FROM (SELECT * FROM b_rel_stop ORDER BY id)");
		assertEquals(r.toString(), "ERROR", r.get("status").getAsString());
		assertTrue(r.toString(), r.get("errorMessage").getAsString().contains("IndexOutOfBoundsException"));
	}
}
