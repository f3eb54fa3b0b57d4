/*
 * Checks the moving-point comparison operator by building trajectories along the equator, asking
 * the server for one distance per pair under each METHOD, and reading the result table back. mp
 * turns (x, minute) pairs into WKT, and each test sends a job through ServerHarness. distances
 * then turns each stored distance into units of U, or into INF, so the expected values stay small
 * round numbers. The table b_cmp_mp made in input is shared by the tests that compare A with B and
 * C and by the test that pairs two sources.
 */
package library.plugins;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import system.ServerHarness;

/** Distances on the equator, x in units of 1/128 degree: a unit is U metres on Utils' sphere. */
public class MovingPointComparisonTransformationTest {

	/**
	 * Dividing a stored distance by U gives it in x units; a distance at or above INF/2 is printed
	 * as INF rather than as a number.
	 */
	static final double U = 3958.75 * 1609 * Math.toRadians(1 / 128.0), INF = Double.MAX_VALUE / 2;
	static final long T = 1577872800000L; // 2020-01-01 10:00 UTC

	/**
	 * Reads xt as (x, minute) pairs: x/128 degrees of longitude on latitude 0, time T plus the
	 * minutes in ms, measure 0. For example, mp(2, 10) gives the point 0.015625 0 1577873400000 0;
	 * an odd-length xt throws.
	 */
	static String mp(long... xt) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < xt.length; i += 2)
			s.append(i > 0 ? "," : "").append(xt[i] / 128.0).append(" 0 ").append(T + xt[i + 1] * 60000).append(" 0");
		return "ST_GeomFromText('LINESTRING(" + s + ")',4326)";
	}

	@BeforeClass
	public static void input() throws Exception {
		// A ends at x 8 after 30 min, B runs from 0 to 9 between minute 5 and minute 25, and C
		// runs from 5 to 0 between minute 300 and minute 320, which is 15:00 to 15:20 by time of
		// day.
		ServerHarness.sql("DROP TABLE IF EXISTS b_cmp_mp", "CREATE TABLE b_cmp_mp(id text, object geometry)",
				"INSERT INTO b_cmp_mp VALUES ('A'," + mp(0, 0, 2, 10, 4, 20, 8, 30) + "),('B'," + mp(0, 5, 9, 25)
						+ "),('C'," + mp(5, 300, 1, 310, 0, 320) + ")");
	}

	static List<String> distances(JsonObject r, String table) throws Exception {
		assertEquals(r.toString(), "OK", r.get("status").getAsString());
		List<String> out = new ArrayList<>();
		for (String row : ServerHarness.rows("SELECT * FROM " + table + " ORDER BY id1, id2")) {
			String[] c = row.split("\\|");
			double d = Double.parseDouble(c[2]);
			// Rows come as id1|id2|distance, so 1.0000 means the pair is 1/128 degree apart; for
			// example, A ends at 8 and B at 9.
			out.add(c[0] + c[1] + "=" + (d >= INF / 2 ? "INF" : String.format("%.4f", d / U)));
		}
		return out;
	}

	@Test
	public void everyMethodOnPairsFromOneSource() throws Exception {
		// The unsynchronised values follow from the x values: STARTEND for AC is |0-5|+|8-0| = 13,
		// while NOTORIENTED also tries start against end and gets |0-0|+|8-5| = 3.
		String[][] expected = { { "TRAJECTORYEND", "1", "8" }, { "TRAJECTORYSTART", "0", "5" },
				{ "TRAJECTORYSTARTSYNCH", "0", "INF" }, { "TRAJECTORYENDSYNCH", "1", "INF" },
				{ "TRAJECTORYDISTANCE", "0.2", "3.3333" }, { "TRAJECTORYDISTANCESYNCH", "0.2", "INF" },
				{ "TRAJECTORYSTARTEND", "1", "13" }, { "TRAJECTORYSTARTENDSYNCH", "1", "INF" },
				{ "TRAJECTORYSTARTENDNOTORIENTED", "1", "3" }, { "TRAJECTORYINCLUSION", "1", "INF" },
				{ "TRAJECTORYINCLUSIONSYNCH", "1", "9" } };
		for (String[] e : expected) {
			// Method names go in lower case here and in upper case in the midnight test. A is
			// always the first member of a pair, so ordering by id1, id2 puts AB before AC.
			JsonObject r = ServerHarness.request("CREATE RESULT TABLE b_cmp_one EXECUTING MOVINGPOINTCOMPARISONTRANSFORMATION"
					+ " FROM (SELECT a.id, a.object, b.id, b.object FROM b_cmp_mp a, b_cmp_mp b WHERE a.id = 'A' and b.id <> 'A')"
					+ " WHERE MOVINGPOINTCOMPARISONTRANSFORMATION.METHOD=" + e[0].toLowerCase());
			List<String> want = new ArrayList<>();
			for (int i = 1; i < 3; i++)
				want.add((i == 1 ? "AB=" : "AC=") + (e[i].equals("INF") ? "INF" : String.format("%.4f", Double.parseDouble(e[i]))));
			assertEquals(e[0], want, distances(r, "b_cmp_one"));
		}
	}

	@Test
	public void synchMethodsTakeStartsTwentyMinutesApartAcrossMidnight() throws Exception {
		// D starts at 00:10 and E at 23:50 of the same day: 85200 s apart, 1200 s by time of day.
		ServerHarness.sql("DROP TABLE IF EXISTS b_cmp_night", "CREATE TABLE b_cmp_night(id text, object geometry)",
				"INSERT INTO b_cmp_night VALUES ('D'," + mp(0, -590, 2, -580) + "),('E'," + mp(1, 830, 2, 840) + ")");
		String[][] expected = { { "TRAJECTORYSTARTSYNCH", "1" }, { "TRAJECTORYENDSYNCH", "0" },
				{ "TRAJECTORYSTARTENDSYNCH", "1" }, { "TRAJECTORYDISTANCESYNCH", "0.3333" } };
		for (String[] e : expected) {
			JsonObject r = ServerHarness.request("CREATE RESULT TABLE b_cmp_night_out EXECUTING MOVINGPOINTCOMPARISONTRANSFORMATION"
					+ " FROM (SELECT a.id, a.object, b.id, b.object FROM b_cmp_night a, b_cmp_night b WHERE a.id = 'D' and b.id = 'E')"
					+ " WHERE MOVINGPOINTCOMPARISONTRANSFORMATION.METHOD=" + e[0]);
			assertEquals(e[0], List.of("DE=" + String.format("%.4f", Double.parseDouble(e[1]))), distances(r, "b_cmp_night_out"));
		}
	}

	@Test
	public void everyPairOfTwoSources() throws Exception {
		JsonObject r = ServerHarness.request("CREATE RESULT TABLE b_cmp_two EXECUTING MOVINGPOINTCOMPARISONTRANSFORMATION"
				+ " FROM (SELECT * FROM b_cmp_mp WHERE id <> 'C' ORDER BY id), (SELECT * FROM b_cmp_mp WHERE id <> 'A' ORDER BY id)"
				+ " WHERE MOVINGPOINTCOMPARISONTRANSFORMATION.METHOD=TRAJECTORYEND");
		// The cross product of {A, B} and {B, C} gives four pairs, BB included; with end points at
		// 8, 9 and 0 the end distances are 1, 8, 0 and 9.
		assertEquals(List.of("AB=1.0000", "AC=8.0000", "BB=0.0000", "BC=9.0000"), distances(r, "b_cmp_two"));
	}
}
