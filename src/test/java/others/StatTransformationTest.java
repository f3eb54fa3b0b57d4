/*
 * Runs the STATTRANSFORMATION operator through the server on small input tables of four column
 * types (geometry lines, geometry polygons, period and tpattern) and checks the derived columns of
 * its result table. The helper builds the input table, sends the request and reads back the result
 * rows as '|'-joined texts.
 */
package others;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.google.gson.JsonObject;

import system.ServerHarness;

public class StatTransformationTest {

	/**
	 * Recreates b_stat_in with an object column of the given type, runs the operator on it ordered
	 * by id, and returns the rows that the caller's select list yields from b_stat, also ordered
	 * by id.
	 */
	static List<String> run(String column, String rows, String read) throws Exception {
		ServerHarness.sql("DROP TABLE IF EXISTS b_stat_in", "CREATE TABLE b_stat_in(id text, object " + column + ")",
				"INSERT INTO b_stat_in VALUES " + rows);
		JsonObject r = ServerHarness.request("CREATE RESULT TABLE b_stat EXECUTING STATTRANSFORMATION FROM (SELECT * FROM b_stat_in ORDER BY id)");
		// The full reply is the failure message, so a server error shows its text instead of only
		// the status.
		assertEquals(r.toString(), "OK", r.get("status").getAsString());
		// The read argument must be a select list without a FROM clause, because the FROM is
		// appended here.
		return ServerHarness.rows(read + " FROM b_stat ORDER BY id");
	}

	/**
	 * The stationary M2 has two points and 60 s between them, so it expects zero length and zero
	 * vsp.
	 */
	@Test
	public void movingPoints() throws Exception {
		// 0.001 degree east in 10 s, then 0.002 degree north in 20 s: 111.171 m + 222.342 m
		assertEquals(List.of("M1|3|333.513|30|2020-01-01 10:00:00|24.157", "M2|2|0|60|2020-01-01 10:00:00|0"),
				run("geometry", "('M1',ST_GeomFromText('LINESTRING(0 0 1577872800000 0,0.001 0 1577872810000 0,"
						+ "0.001 0.002 1577872830000 0)',4326)),('M2',ST_GeomFromText('LINESTRING(5 5 1577872800000 0,"
						+ "5 5 1577872860000 0)',4326))",
						"SELECT id, n_points, round(length, 3)::float8, duration::float8, time_start, round(vsp, 3)::float8"));
	}

	/**
	 * The expected row ties h and hm to the 3-degree east-west extent, and w and wm to the
	 * 1-degree north-south extent.
	 */
	@Test
	public void areas() throws Exception {
		// 3 x 1 degrees: 333513 m x 111171 m
		assertEquals(List.of("A1|1|2|3|1|333513|111171"), run("geometry", "('A1',ST_GeomFromText('POLYGON((1 2,4 2,4 3,1 3,1 2))'))",
				"SELECT id, lon::float8, lat::float8, h::float8, w::float8, round(hm), round(wm)"));
	}

	@Test
	public void periodsInSeconds() throws Exception {
		// P2 starts at 23:00 and lasts 86400 s, past the day's end, and sec_length still gives the
		// stored seconds.
		assertEquals(List.of("P1|90", "P2|86400"), run("period", "('P1',ROW(TIMESTAMP '2020-01-01 10:00:00',90)::period),"
				+ "('P2',ROW(TIMESTAMP '2020-01-01 23:00:00',86400)::period)", "SELECT id, sec_length"));
	}

	@Test
	public void tPatterns() throws Exception {
		// The expected spatial_hash is Java's String.hashCode of this concatenated text, written
		// as a decimal string.
		String hash = "" + ("0.00.01.01.0" + "2.02.02.01.0").hashCode();
		assertEquals(List.of("T1|2|7|" + hash), run("tpattern", "('T1',ROW('{\"POLYGON((0 0,1 0,1 1,0 1,0 0))\","
				+ "\"POLYGON((2 2,4 2,4 3,2 3,2 2))\"}','{2}','{5}',7)::tpattern)", "SELECT id, n_regions, support, spatial_hash"));
	}
}
