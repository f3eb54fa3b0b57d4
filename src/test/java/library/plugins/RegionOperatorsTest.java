/*
 * Runs the region-based counting operators as jobs through ServerHarness and checks their result
 * tables against counts worked out by hand. setUp builds three unit-square regions and nine
 * trajectories whose points carry time in the third coordinate. It also builds call records that
 * CALL_LINES turns into one line per user, ordered by call time. Each test sends a CREATE RESULT
 * TABLE request through run, checks the OK status with assertOk, then reads rows in a fixed order;
 * the HEATMAP test also reads the notification queue for its own job.
 */
package library.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import system.ServerHarness;

/** HEATMAP, ODMATRIX, GSMODMATRIX, GSMHEAPMAP and FLOWS run through the server. */
public class RegionOperatorsTest {

	/*
	 * Regions R1 (0,0)-(1,1), R2 (1,0)-(2,1), R3 (5,5)-(6,6). Trajectories: four going east from R1
	 * into R2, each at its own angle, one going west from R2 into R1, three going north inside R2, one
	 * crossing R3 northward.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		// R1 and R2 share the edge x = 1. The four east tracks change y by 0.02, 0.04, -0.04 and
		// 0.08 degrees, and x starts below R3 at y 4.5 and ends above it.
		ServerHarness.sql("DROP TABLE IF EXISTS c_regions, c_traj, c_cells, c_calls, c_heat, c_od, c_gsmod, c_gsmheap, c_flows, c_flows_comp, c_nothing",
				"CREATE TABLE c_regions(rid text, re geometry)",
				"INSERT INTO c_regions SELECT r, ST_MakeEnvelope(x, y, x + 1, y + 1, 4326) FROM (VALUES ('R1', 0, 0), ('R2', 1, 0), ('R3', 5, 5)) v(r, x, y)",
				"CREATE TABLE c_traj(id text, object geometry)",
				"INSERT INTO c_traj SELECT id, ST_GeomFromText('LINESTRING ZM(' || a || ' 1000 0, ' || b || ' 2000 0)', 4326) FROM (VALUES "
						+ "('e1', '0.5 0.1', '1.5 0.12'), ('e2', '0.5 0.3', '1.5 0.34'), ('e3', '0.5 0.5', '1.5 0.46'), ('e4', '0.5 0.7', '1.5 0.78'), "
						+ "('w', '1.5 0.9', '0.5 0.9'), ('n1', '1.2 0.05', '1.2 0.95'), ('n2', '1.4 0.05', '1.4 0.95'), ('n3', '1.6 0.05', '1.6 0.95'), "
						+ "('x', '5.5 4.5', '5.6 6.5')) v(id, a, b)",
				// call records (uid, cellid, t, duration); cell A lies in R1, B in R2, C in none
				"CREATE TABLE c_cells(cellid text, pos geometry)",
				"INSERT INTO c_cells VALUES ('A', ST_SetSRID(ST_MakePoint(0.5, 0.5), 4326)), ('B', ST_SetSRID(ST_MakePoint(1.5, 0.5), 4326)), ('C', ST_SetSRID(ST_MakePoint(9, 9), 4326))",
				"CREATE TABLE c_calls(uid text, cellid text, t timestamp, duration int)",
				"INSERT INTO c_calls SELECT u, c, timestamp '2020-01-01 08:00' + h * interval '1 hour', 60 FROM (VALUES "
						+ "('u1', 'A', 0), ('u1', 'B', 1), ('u2', 'A', 0), ('u2', 'C', 1), ('u2', 'B', 2), ('u3', 'B', 0), ('u3', 'A', 1), "
						+ "('u4', 'C', 0), ('u4', 'A', 1), ('u5', 'A', 0), ('u5', 'B', 1), ('u5', 'A', 2)) v(u, c, h)");
	}

	/**
	 * params must already carry the operator prefix, since run only places it after WHERE.
	 */
	private static JsonObject run(String table, String op, String source, String params) throws Exception {
		return ServerHarness.request("CREATE RESULT TABLE " + table + " EXECUTING " + op + " FROM (" + source + ") WHERE " + params);
	}

	private static void assertOk(JsonObject r) {
		assertEquals(r.toString(), "OK", r.get("status").getAsString());
	}

	@Test
	public void heatMapCountsTrajectoriesPerRegionAndReportsProgress() throws Exception {
		JsonObject r = run("c_heat", "HEATMAP", "SELECT id, object FROM c_traj", "HEATMAP.REGIONS=c_regions");
		assertOk(r);
		assertEquals("Select * from c_heat order by 1", r.get("selectionQuery").getAsString());
		// Counting the trajectories that touch each region: R1 has e1..e4 and w (5), R2 has those
		// five plus n1..n3 (8), and R3 has only x (1).
		assertEquals(Arrays.asList("R1|5", "R2|8", "R3|1"), ServerHarness.rows("SELECT rid, num FROM c_heat ORDER BY rid"));

		String jobid = r.getAsJsonObject("originalQueueMessage").get("jobid").getAsString();
		Channel ch = ServerHarness.start();
		boolean seen = false;
		// basicGet with auto-acknowledge removes each message it reads. The loop stops at the
		// first message for this job with progress 50, or when the queue is empty, so other
		// notifications read on the way are consumed as well.
		for (GetResponse g; !seen && (g = ch.basicGet(ServerHarness.NOTIFICATIONS, true)) != null;) {
			JsonObject n = JsonParser.parseString(new String(g.getBody(), "UTF-8")).getAsJsonObject();
			seen = jobid.equals(n.get("jobid").getAsString()) && n.get("progress").getAsInt() == 50;
		}
		assertTrue("no progress notification of the HEATMAP job", seen);
	}

	@Test
	public void odMatrixCountsTrajectoriesFromRegionToRegion() throws Exception {
		assertOk(run("c_od", "ODMATRIX", "SELECT id, object FROM c_traj", "ODMATRIX.FROM_REGIONS=c_regions AND ODMATRIX.TO_REGIONS=c_regions"));
		// The first point of x lies outside R3, so x has no origin and R3 appears in no row; w
		// gives the single R2 to R1.
		assertEquals(Arrays.asList("R1|R2|4", "R2|R1|1", "R2|R2|3"), ServerHarness.rows("SELECT frid, toid, num FROM c_od ORDER BY frid, toid"));
	}

	/**
	 * Each user's cell positions, joined by cellid and ordered by call time, become one line from
	 * the first cell to the last.
	 */
	private static final String CALL_LINES = "SELECT uid, ST_MakeLine(pos ORDER BY t) FROM c_calls JOIN c_cells USING (cellid) GROUP BY uid";
	/**
	 * u1 (A..B) and u2 (A..B) give R1 to R2 twice, u3 (B..A) gives R2 to R1, and u5 (A..A) gives
	 * R1 to R1. u4 starts in C, which lies in no region, so it adds no row.
	 */
	private static final List<String> CALL_OD = Arrays.asList("R1|R1|1", "R1|R2|2", "R2|R1|1");

	@Test
	public void gsmOdMatrixCountsCallersFromFirstToLastCell() throws Exception {
		assertOk(run("c_gsmod", "GSMODMATRIX", CALL_LINES, "GSMODMATRIX.FROM_REGIONS=c_regions AND GSMODMATRIX.TO_REGIONS=c_regions"));
		assertEquals(CALL_OD, ServerHarness.rows("SELECT frid, toid, num FROM c_gsmod ORDER BY frid, toid"));
	}

	@Test
	public void gsmHeapMapCountsCallersFromFirstToLastCell() throws Exception {
		assertOk(run("c_gsmheap", "GSMHEAPMAP", CALL_LINES, "GSMHEAPMAP.FROM_REGIONS=c_regions AND GSMHEAPMAP.TO_REGIONS=c_regions"));
		// GSMHEAPMAP is expected to give exactly the same counts as GSMODMATRIX over the same
		// lines.
		assertEquals(CALL_OD, ServerHarness.rows("SELECT frid, toid, num FROM c_gsmheap ORDER BY frid, toid"));
	}

	/* R1: east 4, west 1, share (4-1)/4; R2: east 4, north 3, share 1/4 < TOLLERANCE, so left out; R3: north 1 alone, share 1. */
	@Test
	public void flowsGivesTheDominantDirectionWhereItBeatsTheSecondByTheTolerance() throws Exception {
		assertOk(run("c_flows", "FLOWS", "SELECT id, object FROM c_traj", "FLOWS.REGIONS=c_regions AND FLOWS.TOLLERANCE=0.5"));
		// Ordering by rid shows that R2 is missing entirely rather than present with a low share.
		assertEquals(Arrays.asList("R1|E|0.75", "R3|N|1.00"), ServerHarness.rows("SELECT rid, tt, round(perc, 2) FROM c_flows ORDER BY rid"));
	}
}
