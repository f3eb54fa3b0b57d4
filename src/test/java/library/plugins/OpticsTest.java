package library.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import system.ServerHarness;

/**
 * OPTICS, the k-distance table and the cut of a stored reachability plot, run through the server.
 * The trajectories start on the equator: a1..a3 and b1..b3 are two groups whose starts lie 0.001
 * degrees (111.17 m) apart, x1 (lon 5) and x2 (lon -5) lie far from everything.
 */
public class OpticsTest {

	private static final String SRC = "(SELECT id, object FROM e_traj ORDER BY id)";

	private static String traj(String id, double lon) {
		return "('" + id + "', ST_GeomFromText('LINESTRING ZM(" + lon + " 0 1577872800000 0," + (lon + 0.01)
				+ " 0.01 1577872860000 0)',4326))";
	}

	private static String plot(String... entries) {
		StringBuilder b = new StringBuilder();
		for (String e : entries) {
			String[] f = e.split(" ");
			b.append(b.length() > 0 ? "," : "").append("ROW('" + f[0] + "'," + f[1] + "," + f[2] + ")::reach_plot_entry");
		}
		return "ROW(ARRAY[" + b + "])::reach_plot";
	}

	@BeforeClass
	public static void setUp() throws Exception {
		ServerHarness.sql("DROP TABLE IF EXISTS e_traj", "CREATE TABLE e_traj(id text, object geometry)",
				"INSERT INTO e_traj VALUES " + traj("a1", 0) + "," + traj("a2", 0.001) + "," + traj("a3", 0.002) + ","
						+ traj("b1", 1) + "," + traj("b2", 1.001) + "," + traj("b3", 1.002) + "," + traj("x1", 5) + ","
						+ traj("x2", -5),
				"DROP TABLE IF EXISTS e_plot", "CREATE TABLE e_plot(id text, object reach_plot)",
				// entries "id reach core": at eps 8 a1..a4 and b1..b4 are two clusters with n1 as noise
				// between them; each is over MAX_SIZE 3 and is cut again at 8-3=5 where a3 and b3 open gaps
				"INSERT INTO e_plot VALUES ('p', " + plot("a1 10 1", "a2 2 1", "a3 5 1", "a4 2 1", "n1 10 10",
						"b1 10 1", "b2 2 1", "b3 5 1", "b4 2 1") + ")");
	}

	private static JsonObject run(String table, String op, String from, String... params) throws Exception {
		ServerHarness.sql("DROP TABLE IF EXISTS " + table);
		return ServerHarness.request("CREATE RESULT TABLE " + table + " EXECUTING " + op + " FROM " + from
				+ " WHERE " + op + "." + String.join(" AND " + op + ".", params));
	}

	@Test
	public void opticsClustersTrajectories() throws Exception {
		JsonObject r = run("e_opt", "MININGOPERATOR_OPTICS", SRC, "EPS=500", "DISTANCE_FUNCTION=TRAJECTORYSTART",
				"NUM_POINTS=2", "MIN_SIZE=2");
		assertEquals(r.toString(), "OK", r.get("status").getAsString());
		// minPts 2: the core distance is the nearest other start; undefined values are 2*EPS
		assertEquals(Arrays.asList("a1|1000.00|111.17", "a2|111.17|111.17", "a3|111.17|111.17", "b1|1000.00|111.17",
				"b2|111.17|111.17", "b3|111.17|111.17", "x1|1000.00|1000.00", "x2|1000.00|1000.00"),
				ServerHarness.rows("SELECT e.id, round(e.reach_dist::numeric, 2), round(e.core_dist::numeric, 2) "
						+ "FROM e_opt_rp, unnest((object).entries) WITH ORDINALITY e ORDER BY e.ordinality"));
		assertEquals(Arrays.asList("0|a1|t", "0|a2|t", "0|a3|t", "1|b1|t", "1|b2|t", "1|b3|t", "noise|x1|t", "noise|x2|t"),
				ServerHarness.rows("SELECT c.cluster_id, c.id, ST_Equals(c.object, t.object) FROM e_opt c JOIN e_traj t "
						+ "ON c.id = t.id ORDER BY c.id"));
	}

	@Test
	public void opticsOverObjectsThatAreNoMovingPointsFails() throws Exception {
		JsonObject r = run("e_opt_txt", "MININGOPERATOR_OPTICS", "(SELECT id, id AS object FROM e_traj)", "EPS=500",
				"DISTANCE_FUNCTION=TRAJECTORYSTART");
		assertEquals("ERROR", r.get("status").getAsString());
	}

	@Test
	public void kDistancesOfEachTrajectory() throws Exception {
		JsonObject r = run("e_kd", "REACHABILITYANALYSISTRANSFORMATION", SRC, "MIN_PTS=2");
		assertEquals(r.toString(), "OK", r.get("status").getAsString());
		// without METHOD the end points are measured; 1 degree of longitude on the equator is 111170.99 m
		assertEquals(Arrays.asList("a1|1|111.17|222.34", "a2|2|111.17|111.17", "a3|3|111.17|222.34",
				"b1|4|111.17|222.34", "b2|5|111.17|111.17", "b3|6|111.17|222.34", "x1|7|444461.63|444572.80",
				"x2|8|555854.96|555966.13"),
				ServerHarness.rows("SELECT id1, ord, round(k_1, 2), round(k_2, 2) FROM e_kd ORDER BY ord"));
		// three trajectories have two neighbours each: k_3 and k_4 stay empty
		r = run("e_kd", "REACHABILITYANALYSISTRANSFORMATION", "(SELECT id, object FROM e_traj WHERE id LIKE 'a%' ORDER BY id)", "MIN_PTS=4");
		assertEquals(r.toString(), "OK", r.get("status").getAsString());
		assertEquals(Arrays.asList("a1|111.17|222.34|null|null", "a2|111.17|111.17|null|null", "a3|111.17|222.34|null|null"),
				ServerHarness.rows("SELECT id1, round(k_1, 2), round(k_2, 2), k_3, k_4 FROM e_kd ORDER BY ord"));
	}

	@Test
	public void plotCutAndOversizedClustersCutAgain() throws Exception {
		JsonObject r = run("e_cut", "REACHABILITYPLOTTOCLUSTERSTRANFORMATION", "(SELECT id, object FROM e_plot)",
				"MAX_EPS=8", "MIN_SIZE=2", "MAX_SIZE=3", "DECREMENT=3");
		assertEquals(r.toString(), "OK", r.get("status").getAsString());
		assertEquals(Arrays.asList("0|{a1,a2}", "1|{a3,a4}", "2|{b1,b2}", "3|{b3,b4}", "noise|{n1}"),
				ServerHarness.rows("SELECT id, (object).ids FROM e_cut ORDER BY id"));
	}
}
