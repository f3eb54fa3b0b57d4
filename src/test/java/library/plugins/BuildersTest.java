/*
 * Seeds fixed tables once, then sends DMQL scripts to the running server through
 * ServerHarness.request and compares the stored rows with exact expected text. Each test writes
 * its own result table. The helpers assert the reply status first, so a failed job prints the
 * whole reply. Error cases assert on the errorMessage text instead.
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

/** MOVINGPOINTBUILDER, AREABUILDER, PERIODBUILDER and SEQUENCEBUILDER run as jobs through the server. */
public class BuildersTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// Drops and recreates every fixture so reruns start the same; a_app already holds one
		// 'old' point so the append test can show existing rows are kept.
		sql("DROP TABLE IF EXISTS a_gps, a_boxes, a_times, a_items, a_app",
				"CREATE TABLE a_gps(uid text, lon float8, lat float8, t text)",
				"INSERT INTO a_gps VALUES ('u1',10.0,43.0,'2020-01-01 10:00:00'),('u1',10.001,43.001,'2020-01-01 10:01:00'),"
						+ "('u1',10.003,43.003,'2020-01-01 12:00:00'),('u1',10.004,43.004,'2020-01-01 12:01:00'),"
						+ "('u2',11.0,44.0,'2020-01-01 09:00:00'),('u2',11.001,44.0,'2020-01-01 09:01:00')",
				"CREATE TABLE a_boxes(id text, x1 float8, y1 float8, x2 float8, y2 float8)",
				"INSERT INTO a_boxes VALUES ('b1',10,43,11,44),('b2',0,0,2,1)",
				"CREATE TABLE a_times(id int, b text, e text)",
				"INSERT INTO a_times VALUES (1,'2020-01-01 10:00:00','2020-01-01 11:30:00'),(2,'2020-01-02 08:00:00','2020-01-02 08:00:30')",
				"CREATE TABLE a_items(id text, slot int, item text)",
				"INSERT INTO a_items VALUES ('s1',1,'home'),('s1',2,'work'),('s2',5,'park'),('s1',3,'gym')",
				"CREATE TABLE a_app(id text, object geometry)",
				"INSERT INTO a_app VALUES ('old', ST_GeomFromText('POINT(1 1)', 4326))");
	}

	/** Runs one script, checks it succeeded and returns "id text" of the rows of table in SRID 4326. */
	static List<String> run(String table, String query, String... script) throws Exception {
		JsonObject r = request(script);
		assertEquals(r.toString(), "OK", r.get("status").getAsString());
		// The query is a format string whose %s takes the table name.
		return rows(String.format(query, table));
	}

	static List<String> geo(String table, String... script) throws Exception {
		// Snapping to a 1e-6 grid hides floating-point noise in the coordinates; rows in any SRID
		// other than 4326 drop out of the result.
		return run(table, "SELECT id || ' ' || ST_AsText(ST_SnapToGrid(object, 1e-6)) FROM %s WHERE ST_SRID(object) = 4326 ORDER BY id", script);
	}

	static String error(String... script) throws Exception {
		JsonObject r = request(script);
		assertEquals("ERROR", r.get("status").getAsString());
		return r.get("errorMessage").getAsString();
	}

	@Test
	public void movingPointBuilderCutsEachUsersPointsAtTheTimeGap() throws Exception {
		// u1's 119-minute gap exceeds MAX_TIME_GAP=1800 and splits its points into two rows, while
		// u2's single step gives one row; Z is the epoch milliseconds of the time read as UTC.
		assertEquals(Arrays.asList("u1_0 LINESTRING ZM (10 43 1577872800000 0,10.001 43.001 1577872860000 0)",
				"u1_1 LINESTRING ZM (10.003 43.003 1577880000000 0,10.004 43.004 1577880060000 0)",
				"u2_0 LINESTRING ZM (11 44 1577869200000 0,11.001 44 1577869260000 0)"),
				geo("a_traj", "CREATE RESULT TABLE a_traj EXECUTING MOVINGPOINTBUILDER FROM (SELECT * FROM a_gps ORDER BY uid, t) "
						+ "WHERE MOVINGPOINTBUILDER.MAX_TIME_GAP=1800"));
	}

	@Test
	public void areaBuilderMakesOneRectanglePerBox() throws Exception {
		// Each box's x1,y1,x2,y2 become opposite corners of one closed rectangle, e.g. b2 spans
		// (0,0) to (2,1).
		assertEquals(Arrays.asList("b1 POLYGON((10 43,11 43,11 44,10 44,10 43))", "b2 POLYGON((0 0,2 0,2 1,0 1,0 0))"),
				geo("a_area", "CREATE RESULT TABLE a_area EXECUTING AREABUILDER FROM (SELECT * FROM a_boxes ORDER BY id)"));
	}

	@Test
	public void areaBuilderGridCutsEachBoxIntoCells() throws Exception {
		// GRID=2X2 halves each box both ways. Ids run on across boxes, and within a box x changes
		// slowest, so cell 1 sits above cell 0. b1 gives cells 0 to 3, each 0.5 by 0.5; b2 gives
		// cells 4 to 7, each 1 by 0.5.
		assertEquals(Arrays.asList("0 POLYGON((10 43,10.5 43,10.5 43.5,10 43.5,10 43))", "1 POLYGON((10 43.5,10.5 43.5,10.5 44,10 44,10 43.5))",
				"2 POLYGON((10.5 43,11 43,11 43.5,10.5 43.5,10.5 43))", "3 POLYGON((10.5 43.5,11 43.5,11 44,10.5 44,10.5 43.5))",
				"4 POLYGON((0 0,1 0,1 0.5,0 0.5,0 0))", "5 POLYGON((0 0.5,1 0.5,1 1,0 1,0 0.5))",
				"6 POLYGON((1 0,2 0,2 0.5,1 0.5,1 0))", "7 POLYGON((1 0.5,2 0.5,2 1,1 1,1 0.5))"),
				geo("a_grid", "CREATE RESULT TABLE a_grid EXECUTING AREABUILDER FROM (SELECT * FROM a_boxes ORDER BY id) WHERE AREABUILDER.GRID=2X2"));
	}

	@Test
	public void areaBuilderGridInMetresMakesCellsOfThatWidth() throws Exception {
		// on the code's earth radius 111171 m is one degree (to 7 places); y stays one cell
		assertEquals(Arrays.asList("0 POLYGON((0 0,1 0,1 1,0 1,0 0))", "1 POLYGON((1 0,2 0,2 1,1 1,1 0))"),
				geo("a_gridm", "CREATE RESULT TABLE a_gridm EXECUTING AREABUILDER FROM (SELECT * FROM a_boxes WHERE id = 'b2') "
						+ "WHERE AREABUILDER.GRID=111171X1 AND AREABUILDER.PARTITION_X_IN=METERS"));
	}

	@Test
	public void areaBuilderAfterAppendAddsToTheTable() throws Exception {
		// With the #APPEND line, the existing 'old' row stays next to the new b2 rectangle.
		assertEquals(Arrays.asList("b2 POLYGON((0 0,2 0,2 1,0 1,0 0))", "old POINT(1 1)"),
				geo("a_app", "#APPEND\nCREATE RESULT TABLE a_app EXECUTING AREABUILDER FROM (SELECT * FROM a_boxes WHERE id = 'b2')"));
	}

	@Test
	public void periodBuilderReadsTextsWithTheSourcePattern() throws Exception {
		// The object is (begin, length in seconds): 10:00 to 11:30 gives 5400, and the second row
		// spans 30.
		assertEquals(Arrays.asList("1|(\"2020-01-01 10:00:00\",5400)", "2|(\"2020-01-02 08:00:00\",30)"),
				run("a_per", "SELECT id, object FROM %s ORDER BY id", "CREATE RESULT TABLE a_per EXECUTING PERIODBUILDER "
						+ "FROM (SELECT * FROM a_times ORDER BY id) WHERE PERIODBUILDER.SOURCE_PATTERN=yyyy-MM-dd HH:mm:ss"));
	}

	@Test
	public void periodBuilderPartitionCutsPeriodsIntoSlices() throws Exception {
		// no SOURCE_PATTERN: the default one reads yyyy/MM/dd; the last slice is not cut at the end
		assertEquals(Arrays.asList("0|(\"2020-01-01 10:00:00\",1799)", "1|(\"2020-01-01 10:30:00\",1799)",
				"2|(\"2020-01-01 11:00:00\",1799)", "3|(\"2020-01-02 08:00:00\",1799)"),
				run("a_perp", "SELECT id::int, object FROM %s ORDER BY 1", "CREATE RESULT TABLE a_perp EXECUTING PERIODBUILDER "
						+ "FROM (SELECT id, replace(b, '-', '/'), replace(e, '-', '/') FROM a_times ORDER BY id) WHERE PERIODBUILDER.PARTITION=1800"));
	}

	@Test
	public void sequenceBuilderJoinsEachIdsRows() throws Exception {
		// Each id's rows become one 'SEQ: ' text of slot and item pairs in slot order, each
		// followed by a space.
		assertEquals(Arrays.asList("s1|SEQ: 1 home 2 work 3 gym ", "s2|SEQ: 5 park "),
				run("a_seq", "SELECT id, object FROM %s ORDER BY id",
						"CREATE RESULT TABLE a_seq EXECUTING SEQUENCEBUILDER FROM (SELECT id, slot, item FROM a_items ORDER BY id, slot)"));
	}

	@Test
	public void movingPointBuilderTimesNotInTheSourcePatternGiveAnError() throws Exception {
		String e = error("CREATE RESULT TABLE a_bad EXECUTING MOVINGPOINTBUILDER FROM (SELECT * FROM a_gps ORDER BY uid, t) "
				+ "WHERE MOVINGPOINTBUILDER.SOURCE_PATTERN=dd/MM/yyyy HH:mm");
		// The message quotes the text that failed to parse.
		assertTrue(e, e.contains("Unparseable date: \"2020-01-01 10:00:00\""));
	}

	@Test
	public void periodBuilderTimesNotInTheSourcePatternGiveAnError() throws Exception {
		// Same check for periods: the begin text does not fit dd/MM/yyyy HH:mm.
		String e = error("CREATE RESULT TABLE a_perbad EXECUTING PERIODBUILDER FROM (SELECT * FROM a_times ORDER BY id) "
				+ "WHERE PERIODBUILDER.SOURCE_PATTERN=dd/MM/yyyy HH:mm");
		assertTrue(e, e.contains("Unparseable date: \"2020-01-01 10:00:00\""));
	}

	@Test
	public void sequenceBuilderRowsWithoutIdGiveAnError() throws Exception {
		String e = error("CREATE RESULT TABLE a_seqbad EXECUTING SEQUENCEBUILDER "
				+ "FROM (SELECT id, slot, item FROM a_items UNION ALL SELECT NULL, 4, 'bus' ORDER BY id, slot)");
		// The row with a NULL id reaches the builder, and its NullPointerException is reported in
		// the reply.
		assertTrue(e, e.contains("NullPointerException"));
	}
}
