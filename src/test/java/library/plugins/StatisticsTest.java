package library.plugins;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import system.ServerHarness;

/** STATISTICS over trajectories and GSMSTATISTICS over call records, each TYPE as a job through the server. */
public class StatisticsTest {

	private static final String[] TYPES = { "DISTRIBUTION_OF_LENGTHS", "DISTRIBUTION_OF_SPEEDS", "DISTRIBUTION_OF_DURATIONS",
			"DISTRIBUTION_OF_CALLS", "TEMPORAL_DISTRIBUTION_HOUR", "TEMPORAL_DISTRIBUTION_DOW", "TEMPORAL_DISTRIBUTION_DOY",
			"TEMPORAL_DISTRIBUTION_PERIODS" };

	@BeforeClass
	public static void setUp() throws Exception {
		StringBuilder drop = new StringBuilder("DROP TABLE IF EXISTS d_traj, d_gsm, d_periods, d_notype, d_notype_stats");
		for (int i = 0; i < TYPES.length; i++)
			drop.append(", d_st").append(i).append(", d_st").append(i).append("_stats, d_gsm").append(i);
		// 2020-01-01 10:00:00 UTC = 1577872800 s (a Wednesday, day 1); 2020-01-04 15:00:00 = 1578150000 s (Saturday, day 4)
		ServerHarness.sql(drop.toString(), "CREATE TABLE d_traj(id text, object geometry)",
				"INSERT INTO d_traj VALUES ('a', ST_GeomFromText('LINESTRING ZM(10 43 1577872800000 0, 10 43.01 1577872900000 0)', 4326)),"
						+ "('b', ST_GeomFromText('LINESTRING ZM(10 43 1577872800000 0, 10 43.01 1577872900000 0, 10 43.02 1577873000000 0)', 4326)),"
						+ "('c', ST_GeomFromText('LINESTRING ZM(11 43 1578150000000 0, 11 43.01 1578150050000 0)', 4326))",
				"CREATE TABLE d_gsm(uid text, cellid text, t timestamp, duration float8)",
				"INSERT INTO d_gsm VALUES ('u1','c1','2020-01-01 10:00:00',30), ('u2','c2','2020-01-01 10:00:10',60),"
						+ "('u1','c2','2020-01-01 11:30:00',30), ('u1','c1','2020-01-04 15:00:00',30), ('u3','c3','2020-01-04 15:30:00',120)",
				// durations in seconds: p1 (1 h) overlaps a, b and the first two calls, p2 (10 min) overlaps c and the 15:00 call, p3 nothing
				"CREATE TABLE d_periods(id text, object period)",
				"INSERT INTO d_periods VALUES ('p1', ROW('2020-01-01 10:00:15', 3600)::period),"
						+ "('p2', ROW('2020-01-04 15:00:15', 600)::period), ('p3', ROW('2020-03-01 00:00:00', 1)::period)");
	}

	/** Runs op with TYPE=type (and PERIODS) into a fresh table; returns the reply. */
	private static JsonObject run(String op, String table, String source, String type) throws Exception {
		return ServerHarness.request("CREATE RESULT TABLE " + table + " EXECUTING " + op + " FROM (" + source + ") WHERE " + op
				+ ".TYPE=" + type + " AND " + op + ".PERIODS=SELECT * FROM d_periods");
	}

	private static void check(String op, String source, String prefix, String[][] expected) throws Exception {
		for (int i = 0; i < TYPES.length; i++) {
			if (expected[i] == null)
				continue;
			JsonObject r = run(op, prefix + i, source, TYPES[i]);
			assertEquals(TYPES[i] + ": " + r, "OK", r.get("status").getAsString());
			// lengths are sums of float-rounded metres: read them to the centimetre
			String read = i == 0 ? "SELECT round(length, 2), count FROM " : "SELECT * FROM ";
			assertEquals(TYPES[i], Arrays.asList(expected[i]), ServerHarness.rows(read + prefix + i + " ORDER BY 1"));
		}
	}

	@Test
	public void statisticsEachType() throws Exception {
		// a: 0.01 deg north in 100 s, b: 0.02 deg in 200 s, c: 0.01 deg in 50 s; 0.01 deg = 1111.71 m by the code's haversine
		check("STATISTICS", "SELECT id, object FROM d_traj", "d_st", new String[][] {
				{ "1111.71|2", "2223.42|1" },
				{ "11|2", "22|1" },
				{ "50.0|1", "100.0|1", "200.0|1" },
				null,
				{ "10|2", "15|1" },
				{ "3|2", "6|1" },
				{ "1|2", "4|1" },
				{ "p1|2", "p2|1" } });
		assertEquals("the per-trajectory table is dropped", Arrays.asList("null"), ServerHarness.rows("SELECT to_regclass('d_st0_stats')"));
	}

	@Test
	public void gsmStatisticsEachType() throws Exception {
		check("GSMSTATISTICS", "SELECT uid, cellid, t, duration FROM d_gsm", "d_gsm", new String[][] {
				null,
				null,
				{ "30|3", "60|1", "120|1" },
				{ "1|2", "3|1" },
				{ "10|2", "11|1", "15|2" },
				{ "3|3", "6|2" },
				{ "1|3", "4|2" },
				{ "p1|2", "p2|1" } });
	}
}
