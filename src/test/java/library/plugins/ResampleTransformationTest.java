/*
 * Checks RESAMPLETRANSFORMATION, which rebuilds each moving point at fixed time steps, and checks
 * that a non-geometry object makes the job fail. mp writes (x, y, seconds) triples as a line with
 * times in ms after T and measure 5. removeFiles deletes the files named after both result tables
 * once all tests have run.
 */
package library.plugins;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import system.ServerHarness;

public class ResampleTransformationTest {

	static final long T = 1577872800L; // 2020-01-01 10:00 UTC, a multiple of 120 s

	static String mp(String id, double... xyt) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < xyt.length; i += 3)
			s.append(i > 0 ? "," : "").append(xyt[i] + " " + xyt[i + 1] + " " + (T + (long) xyt[i + 2]) * 1000 + " 5");
		return "('" + id + "',ST_GeomFromText('LINESTRING(" + s + ")',4326))";
	}

	@AfterClass
	public static void removeFiles() {
		new File("b_res.txt").delete();
		new File("b_res.txt.res").delete();
		new File("b_res_bad.txt").delete();
		new File("b_res_bad.txt.res").delete();
	}

	@Test
	public void pointsEveryGranularityAreInterpolated() throws Exception {
		// P's one leg runs from 30 s to 270 s, so at 120 s it is (120-30)/240 = 0.375 of the way
		// along, x 1.5, and at 240 s it is at x 3.5. Q's points already lie on steps and are kept
		// as they are.
		ServerHarness.sql("DROP TABLE IF EXISTS b_res_in", "CREATE TABLE b_res_in(id text, object geometry)",
				"INSERT INTO b_res_in VALUES " + mp("P", 0, 1, 30, 4, 1, 270) + "," + mp("Q", 10, 10, 0, 10, 10, 120, 12, 11, 240)
						+ "," + mp("R", 0, 0, 90, 1, 1, 150));
		JsonObject r = ServerHarness.request("CREATE RESULT TABLE b_res EXECUTING RESAMPLETRANSFORMATION FROM (SELECT * FROM b_res_in)"
				+ " WHERE RESAMPLETRANSFORMATION.TIME_GRANULARITY=120");
		// Output points carry measure 0, not the input 5.
		assertEquals(r.toString(), "OK", r.get("status").getAsString());
		// slots 10:02 and 10:04 (R spans only the slot 10:02: one point, no row)
		assertEquals(List.of("P|4326|LINESTRING ZM (1.5 1 1577872920000 0,3.5 1 1577873040000 0)",
				"Q|4326|LINESTRING ZM (10 10 1577872800000 0,10 10 1577872920000 0,12 11 1577873040000 0)"),
				ServerHarness.rows("SELECT id, ST_SRID(object), ST_AsText(object) FROM b_res ORDER BY id"));
	}

	@Test
	public void objectsThatAreNoMovingPointsFail() throws Exception {
		JsonObject r = ServerHarness.request("CREATE RESULT TABLE b_res_bad EXECUTING RESAMPLETRANSFORMATION FROM (SELECT 'P', 'x')"
				+ " WHERE RESAMPLETRANSFORMATION.TIME_GRANULARITY=120");
		assertEquals("ERROR", r.get("status").getAsString());
	}
}
