/*
 * Runs the begin, end and intersection transformations as server jobs over two trajectories, a
 * square zone and a period, and compares the WKT of their results. setUp builds the shared tables,
 * including a_zones, where a second area has no shape. run sends a script, requires OK and lists
 * each id with its WKT. mp builds the expected lines from (x, y, seconds after T0, m) groups.
 */
package library.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static system.ServerHarness.request;
import static system.ServerHarness.rows;
import static system.ServerHarness.sql;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

/** BEGIN-, END-, INTERSECTION- and SIMPLEINTERSECTIONTRANSFORMATION run as jobs through the server. */
public class TransformationsTest {

	// t1 runs (0 0) -> (2 0) -> (2 2), two minutes a leg from 2020-01-01 10:00:00 UTC (T0), m 1 -> 2 -> 3
	static final long T0 = 1577872800000L;

	@BeforeClass
	public static void setUp() throws Exception {
		sql("DROP TABLE IF EXISTS a_tr, a_zone, a_zones, a_per",
				"CREATE TABLE a_tr(id text, object geometry)",
				"INSERT INTO a_tr VALUES ('t1', ST_GeomFromText('LINESTRING ZM (0 0 1577872800000 1, 2 0 1577872920000 2, 2 2 1577873040000 3)', 4326)),"
						+ "('t2', ST_GeomFromText('LINESTRING ZM (5 5 1577872800000 0, 6 6 1577872860000 0)', 4326))",
				"CREATE TABLE a_zone(id text, object geometry)",
				"INSERT INTO a_zone VALUES ('z', ST_GeomFromText('POLYGON((1 -1,3 -1,3 1,1 1,1 -1))', 4326))",
				"CREATE TABLE a_zones AS SELECT * FROM a_zone UNION ALL SELECT 'zz', NULL",
				"CREATE TABLE a_per(id text, object period)",
				"INSERT INTO a_per VALUES ('p', ROW('2019-05-05 10:00:30', 60))");
	}

	static List<String> run(String table, String script) throws Exception {
		JsonObject r = request(script);
		assertEquals(r.toString(), "OK", r.get("status").getAsString());
		// Only rows whose object has SRID 4326 are listed, ordered by id, as "id WKT".
		return rows("SELECT id || ' ' || ST_AsText(object) FROM " + table + " WHERE ST_SRID(object) = 4326 ORDER BY id");
	}

	/**
	 * Each group holds four values. The seconds must be an Integer or the cast fails, while x, y
	 * and m print through toString, so mp(1, 0, 60, 1.5) yields 1 0 1577872860000 1.5.
	 */
	static String mp(Object... xytm) {
		StringBuilder b = new StringBuilder("LINESTRING ZM (");
		for (int i = 0; i < xytm.length; i += 4)
			b.append(i > 0 ? "," : "").append(xytm[i]).append(' ').append(xytm[i + 1]).append(' ').append(T0 + (Integer) xytm[i + 2] * 1000L)
					.append(' ').append(xytm[i + 3]);
		return b.append(')').toString();
	}

	@Test
	public void beginTransformationKeepsEachFirstPoint() throws Exception {
		// The single first point comes out twice with measure 0, so t1's m of 1 is not kept.
		assertEquals(Arrays.asList("t1 " + mp(0, 0, 0, 0, 0, 0, 0, 0), "t2 " + mp(5, 5, 0, 0, 5, 5, 0, 0)),
				run("a_begin", "CREATE RESULT TABLE a_begin EXECUTING BEGINTRANSFORMATION FROM (SELECT * FROM a_tr)"));
	}

	@Test
	public void endTransformationKeepsEachLastPoint() throws Exception {
		// Likewise the last point, at 240 s, is doubled, and t1's m of 3 becomes 0.
		assertEquals(Arrays.asList("t1 " + mp(2, 2, 240, 0, 2, 2, 240, 0), "t2 " + mp(6, 6, 60, 0, 6, 6, 60, 0)),
				run("a_end", "CREATE RESULT TABLE a_end EXECUTING ENDTRANSFORMATION FROM (SELECT * FROM a_tr)"));
	}

	// t1 enters the zone at x = 1 (half way along its first leg) and leaves it at y = 1 (half way along its second)
	static final List<String> IN_ZONE = Arrays.asList("t1_z_0 " + mp(1, 0, 60, 1.5, 2, 0, 120, 2, 2, 1, 180, 2.5));

	@Test
	public void intersectionCutsTrajectoriesByAreasFromPairs() throws Exception {
		// t2 lies at (5 5)-(6 6), outside the zone, so only t1 yields a piece, named by trajectory
		// id, area id and piece index. Measures are interpolated at the cuts: 1.5 at 60 s and 2.5
		// at 180 s.
		assertEquals(IN_ZONE, run("a_ia", "CREATE RESULT TABLE a_ia EXECUTING INTERSECTIONTRANSFORMATION "
				+ "FROM (SELECT t.id, t.object, z.id, z.object FROM a_tr t, a_zone z)"));
	}

	@Test
	public void intersectionCutsTrajectoriesByAreasFromTwoSources() throws Exception {
		assertEquals(IN_ZONE, run("a_ia2", "CREATE RESULT TABLE a_ia2 EXECUTING INTERSECTIONTRANSFORMATION "
				+ "FROM (SELECT * FROM a_tr ORDER BY id), (SELECT * FROM a_zone)"));
	}

	/**
	 * The period starts 30 s in and lasts 60 s. t1 is therefore cut at 30 s and 90 s, at x 0.5 and
	 * 1.5 with m 1.25 and 1.75, and t2's piece ends at its own last point, at 60 s.
	 */
	@Test
	public void intersectionCutsTrajectoriesByPeriodsMovedToTheirDay() throws Exception {
		// the period 10:00:30-10:01:30 of another day is moved onto each trajectory's day
		assertEquals(Arrays.asList("t1_p_0 " + mp(0.5, 0, 30, 1.25, 1.5, 0, 90, 1.75), "t2_p_0 " + mp(5.5, 5.5, 30, 0, 6, 6, 60, 0)),
				run("a_ip", "CREATE RESULT TABLE a_ip EXECUTING INTERSECTIONTRANSFORMATION FROM (SELECT * FROM a_tr ORDER BY id), "
						+ "(SELECT * FROM a_per) WHERE INTERSECTIONTRANSFORMATION.GENERALIZE_PERIOD=DAY"));
	}

	@Test
	public void intersectionWithAnAreaWithoutShapeGivesAnError() throws Exception {
		// zz has no shape: after t1 is cut by z, the next area fails and the reply must not say OK
		for (String from : new String[] { "(SELECT t.id, t.object, z.id, z.object FROM a_tr t, a_zones z ORDER BY t.id, z.id)",
				"(SELECT * FROM a_tr ORDER BY id), (SELECT * FROM a_zones ORDER BY id)" }) {
			JsonObject r = request("CREATE RESULT TABLE a_inull EXECUTING INTERSECTIONTRANSFORMATION FROM " + from);
			assertEquals(r.toString(), "ERROR", r.get("status").getAsString());
			// Both ways of giving the pairs, one joined source or two sources, must fail the same
			// way.
			assertTrue(r.toString(), r.get("errorMessage").getAsString().contains("NullPointerException"));
		}
	}

	/**
	 * Here the whole of t1 is kept with its original measures 1, 2 and 3, and the id puts the area
	 * first.
	 */
	@Test
	public void simpleIntersectionKeepsWholeTrajectoriesMeetingTheArea() throws Exception {
		// the area comes first in the pairs: the operator finds the trajectory in the other column
		assertEquals(Arrays.asList("z_t1_0 " + mp(0, 0, 0, 1, 2, 0, 120, 2, 2, 2, 240, 3)),
				run("a_si", "CREATE RESULT TABLE a_si EXECUTING SIMPLEINTERSECTIONTRANSFORMATION "
						+ "FROM (SELECT z.id, z.object, t.id, t.object FROM a_zone z, a_tr t)"));
	}
}
