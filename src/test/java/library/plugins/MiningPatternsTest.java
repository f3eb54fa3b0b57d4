/*
 * Seeds trajectory and sequence tables, then runs each mining operator as a server job with its
 * parameters in the WHERE clause. The rows returned by the reply's selectionQuery are compared
 * with exact expected text. Flock results hold member lines and a base line. PrefixSpan and MiSTA
 * store TAS texts that TasType parses back, and SPAM stores renumbered SEQ texts. Several tests
 * delete files the operators leave in the working folder.
 */
package library.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import library.shape_types.TasType;
import system.ServerHarness;

/** Flocks, PrefixSpan, MiSTA and SPAM run as jobs through the server. */
public class MiningPatternsTest {

	/** A trajectory moving east 0.001 degrees a minute from 10.4 at 2027-01-15 08:00 UTC. */
	static String traj(String id, double lat, int n) {
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < n; k++)
			s.append(k > 0 ? "," : "").append(10.4 + 0.001 * k).append(' ').append(lat).append(' ')
					.append(1800000000000L + 60000L * k).append(" 0");
		// Points are x y Z M, where Z is epoch milliseconds one minute apart and M is 0, in SRID
		// 4326.
		return "('" + id + "', ST_GeomFromText('LINESTRING(" + s + ")', 4326))";
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// a_1, b_1 and c_1 go together (11 m apart) for four minutes; d_1 goes 33 km away
		ServerHarness.sql("DROP TABLE IF EXISTS f_traj", "CREATE TABLE f_traj(id text, object geometry)",
				"INSERT INTO f_traj VALUES " + traj("a_1", 43.7, 5) + "," + traj("b_1", 43.7001, 5) + ","
						+ traj("c_1", 43.7002, 4) + "," + traj("d_1", 44.0, 5),
				"DROP TABLE IF EXISTS f_seq", "CREATE TABLE f_seq(id text, object text)",
				"INSERT INTO f_seq VALUES ('u1', 'SEQ: 8 home 8 park 9 work 18 home '),"
						+ "('u2', 'SEQ: 7 home 7 park 9 shop 10 work '), ('u3', 'SEQ: 8 home 10 shop 11 work '),"
						+ "('u4', 'SEQ: 9 gym ')");
	}

	/**
	 * Each param gets op and a dot as prefix and the params are joined with AND, e.g. RADIUS=50
	 * becomes MININGOPERATOR_FLOCK.RADIUS=50.
	 */
	static JsonObject run(String table, String op, String from, String... params) throws Exception {
		StringBuilder w = new StringBuilder();
		for (String p : params)
			w.append(w.length() > 0 ? " AND " : "").append(op).append('.').append(p);
		return ServerHarness.request("CREATE RESULT TABLE " + table + " EXECUTING " + op + " FROM (" + from + ") WHERE " + w);
	}

	static void assertRows(JsonObject reply, String... rows) throws Exception {
		assertEquals(reply.toString(), "OK", reply.get("status").getAsString());
		// The reply names the query that reads the stored result, and its rows are compared in
		// order.
		assertEquals(Arrays.asList(rows), ServerHarness.rows(reply.get("selectionQuery").getAsString()));
	}

	@Test
	public void flockOfThreeOverFourSlices() throws Exception {
		JsonObject r = run("f_flock", "MININGOPERATOR_FLOCK", "SELECT id, object FROM f_traj ORDER BY id", "TIME_GRANULARITY=60",
				"RADIUS=50", "MIN_POINTS=3", "MIN_TIME_SLICES=3", "REMOVE_STATIONARY=FALSE");
		// One member line: %1$s fills the latitude and %2$s a suffix, which is empty for members
		// and ' 0.0' for the base line's M values; there are only four points because c_1 has
		// four.
		String t = "10.4 %1$s 1800000000000%2$s,10.401 %1$s 1800000060000%2$s,10.402000000000001 %1$s 1800000120000%2$s,"
				+ "10.403 %1$s 1800000180000%2$s";
		// Flock 0 holds the b_1, c_1 and a_1 lines in that order, then a_1's line again as the
		// base.
		assertRows(r, "0|(\"{\"\"LINESTRING(" + String.format(t, "43.7001", "") + ")\"\",\"\"LINESTRING("
				+ String.format(t, "43.7002", "") + ")\"\",\"\"LINESTRING(" + String.format(t, "43.7", "") + ")\"\"}\",\"LINESTRING("
				+ String.format(t, "43.7", " 0.0") + "\")");
		// No result or member file may be left in the working folder.
		assertFalse(new File("f_flock.txt.res").exists() || new File("\\flockMembers.txt").exists());
	}

	@Test
	public void flockFailuresReachTheReply() throws Exception {
		// an object column that is no moving point
		JsonObject r = run("f_bad", "MININGOPERATOR_FLOCK", "SELECT id, object FROM f_seq", "TIME_GRANULARITY=60", "RADIUS=50",
				"MIN_POINTS=3", "MIN_TIME_SLICES=1", "REMOVE_STATIONARY=FALSE");
		// Removes the file the failed run may leave behind.
		new File("f_bad.txt").delete();
		assertEquals("ERROR", r.get("status").getAsString());
		// three tracks together for one 30 s slot: a flock of one slice, whose one-point tracks make no line
		ServerHarness.sql("DROP TABLE IF EXISTS f_slot", "CREATE TABLE f_slot AS SELECT id, ST_MakeLine(ST_StartPoint(object), "
				+ "ST_Translate(ST_StartPoint(object), 0, 0, 30000)) AS object FROM f_traj WHERE id <> 'd_1'");
		r = run("f_one", "MININGOPERATOR_FLOCK", "SELECT id, object FROM f_slot ORDER BY id", "TIME_GRANULARITY=60", "RADIUS=50",
				"MIN_POINTS=3", "MIN_TIME_SLICES=1", "REMOVE_STATIONARY=FALSE");
		for (String f : new String[] { "flock_f_one.txt", "f_one.txt.res", "f_one.txt", "\\flockMembers.txt", "\\flockProperties.txt" })
			new File(f).delete();
		assertEquals("ERROR", r.get("status").getAsString());
	}

	@Test
	public void prefixSpanStoresEachPatternAsTas() throws Exception {
		// 2 of 4 sequences; MAX_GAP=1 drops home..work and park..work, which are adjacent only in u1
		JsonObject r = run("f_ps", "MININGOPERATOR_PREFIXSPAN", "SELECT id, object FROM f_seq ORDER BY id", "SUPPORT=0.5", "MAX_GAP=1");
		// The pairs in parentheses are gap ranges between itemsets: home and park share a time in
		// u1 and u2, hence (0,0). u4's gym appears in one of four sequences, below SUPPORT=0.5.
		assertRows(r, "0|TAS: home ", "1|TAS: home (0,0)> park ", "2|TAS: home (1,1)> shop ", "3|TAS: home (1,1)> shop (1,1)> work ",
				"4|TAS: park ", "5|TAS: shop ", "6|TAS: shop (1,1)> work ", "7|TAS: work ");
		// Parsing the stored text recovers the item list without the gaps.
		TasType tas = new TasType(ServerHarness.rows("SELECT tas FROM f_ps WHERE id = '3'").get(0));
		assertEquals(Arrays.asList("home", "shop", "work"), tas.pattern);
	}

	@Test
	public void mistaStoresTPatternsAsTas() throws Exception {
		JsonObject r = run("f_mista", "MININGOPERATOR_MISTA", "SELECT id, object FROM f_seq ORDER BY id", "SUPPORT=0.5", "TIME=3");
		// Gaps here are in time units: home to work is 1 in u1 (8 to 9) and 3 in u2 and u3, which
		// gives (1,3) within TIME=3.
		assertRows(r, "0|TAS: home (0,0)> park (1,3)> work ", "1|TAS: home (2,2)> shop ", "2|TAS: home (2,2)> shop (1,1)> work ",
				"3|TAS: home (1,3)> work ", "4|TAS: park (1,3)> work ", "5|TAS: shop (1,1)> work ");
		TasType tas = new TasType(ServerHarness.rows("SELECT tas FROM f_mista WHERE id = '0'").get(0));
		assertEquals(Arrays.asList("home", "park", "work"), tas.pattern);
	}

	@Test
	public void mistaSkipsEmptyLinesOfItsOutput() throws Exception {
		// NO_WRITE reads the MiSTA.output already in the working folder
		Files.write(Paths.get("MiSTA.output"), "MiSTA\n(home) (work) : 2\n [1,3]\n\n(park) (work) : 2\n [1,3]\n\n".getBytes());
		JsonObject r = run("f_mista_out", "MININGOPERATOR_MISTA", "SELECT id, object FROM f_seq", "SUPPORT=0.5", "TIME=3", "NO_WRITE=TRUE");
		// Deleted before asserting so a failure leaves no stale output for other runs.
		new File("MiSTA.output").delete();
		assertRows(r, "0|TAS: home (1,3)> work ", "1|TAS: park (1,3)> work ");
	}

	@Test
	public void spamStoresPatternsOfAtLeastMinSizeItemsets() throws Exception {
		JsonObject r = run("f_spam", "MININGOPERATOR_SPAM", "SELECT id, object FROM f_seq ORDER BY id", "SUPPORT=0.5", "MAX_GAP=1",
				"MIN_SIZE=2");
		// Ids 2, 3 and 6 match PrefixSpan's home-shop, home-shop-work and shop-work. The other
		// patterns have one itemset and fall below MIN_SIZE=2, leaving their ids unused. Item
		// positions are renumbered from 0.
		assertRows(r, "2|SEQ: 0 home 1 shop", "3|SEQ: 0 home 1 shop 2 work", "6|SEQ: 0 shop 1 work");
		// an item with an apostrophe
		ServerHarness.sql("DROP TABLE IF EXISTS f_quote", "CREATE TABLE f_quote(id text, object text)",
				"INSERT INTO f_quote VALUES ('u1', 'SEQ: 8 home 9 st.john''s '), ('u2', 'SEQ: 8 home 9 st.john''s ')");
		// SUPPORT=1.0 keeps only the patterns found in both sequences.
		assertRows(run("f_spam", "MININGOPERATOR_SPAM", "SELECT id, object FROM f_quote", "SUPPORT=1.0"), "0|SEQ: 0 home",
				"1|SEQ: 0 home 1 st.john's", "2|SEQ: 0 st.john's");
	}

	@Test
	public void spamWithoutSupportReportsTheMinersFailure() throws Exception {
		// SPAM passes "-sup null" on, and the miner's failure must reach the reply
		JsonObject r = run("f_err", "MININGOPERATOR_SPAM", "SELECT id, object FROM f_seq", "MAX_GAP=1");
		// Removes the file the run leaves behind.
		new File("f_err.txt").delete();
		assertEquals("ERROR", r.get("status").getAsString());
		// The error message carries the miner's command line.
		assertTrue(r.get("errorMessage").getAsString().contains("CP-Spam -sup null"));
	}
}
