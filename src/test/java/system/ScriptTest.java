/*
 * Checks the script meta-lines #LOOP, #IGNORE_EXECUTION_ERROR and #TIME, and how errors reach the
 * reply, by sending scripts through ServerHarness.request. It reads the reply's status,
 * errorMessage and selectionQuery fields, and also the database rows that a script leaves behind.
 */
package system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.google.gson.JsonObject;

/** DMQL script features and errors, through the server. */
public class ScriptTest {

	/**
	 * Passes when the reply's status is ERROR and its errorMessage contains text. The whole reply
	 * is the failure message.
	 */
	private static void assertError(JsonObject r, String text) {
		assertEquals("ERROR", r.get("status").getAsString());
		assertTrue(r.toString(), r.get("errorMessage").getAsString().contains(text));
	}

	@Test
	public void loopRunsTheScriptOncePerValue() throws Exception {
		ServerHarness.sql("DROP TABLE IF EXISTS s_loop", "CREATE TABLE s_loop(v text)");
		// The loop line and the INSERT form one statement, and the SELECT is a second one. The
		// expected selectionQuery has '#1' replaced by 'c', the last loop value.
		JsonObject r = ServerHarness.request("#LOOP ON SELECT v FROM (VALUES ('a'), ('b'), ('c')) t(v)\nINSERT INTO s_loop VALUES ('#1')",
				"SELECT * FROM s_loop WHERE v = '#1'");
		assertEquals("SELECT * FROM s_loop WHERE v = 'c'", r.get("selectionQuery").getAsString());
		// One inserted row per loop value shows that the INSERT ran three times, each with its own
		// value.
		assertEquals(Arrays.asList("a", "b", "c"), ServerHarness.rows("SELECT v FROM s_loop ORDER BY v"));
	}

	@Test
	public void anIgnoredErrorLeavesTheReplyOkAndTheScriptGoesOn() throws Exception {
		// The same script without the meta line gives ERROR with the database's syntax message, so
		// OK here comes from #IGNORE_EXECUTION_ERROR.
		JsonObject r = ServerHarness.request("#IGNORE_EXECUTION_ERROR\nSELEC 1", "SELECT 2");
		assertEquals("OK", r.get("status").getAsString());
		assertEquals("SELECT 2", r.get("selectionQuery").getAsString());
		assertError(ServerHarness.request("SELEC 1", "SELECT 2"), "syntax error at or near \"SELEC\"");
	}

	@Test
	public void timeMetaLinePrintsTheClockAndRunsTheStatement() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The server runs in this JVM, so its prints go to the buffer. The finally block restores
		// System.out even if the request throws.
		System.setOut(new PrintStream(out, true));
		long before = System.currentTimeMillis();
		JsonObject r;
		try {
			r = ServerHarness.request("#TIME\nSELECT 3");
		} finally {
			System.setOut(old);
		}
		assertEquals("SELECT 3", r.get("selectionQuery").getAsString());
		// #TIME must print a line of exactly 13 digits, a millisecond clock value, that is no
		// earlier than the time taken before the request.
		Matcher m = Pattern.compile("^(\\d{13})$", Pattern.MULTILINE).matcher(out.toString());
		assertTrue(out.toString(), m.find() && Long.parseLong(m.group(1)) >= before);
	}

	@Test
	public void operatorErrorsReachTheReply() throws Exception {
		ServerHarness.sql("DROP TABLE IF EXISTS s_mp", "CREATE TABLE s_mp(id text, object geometry)",
				"INSERT INTO s_mp VALUES ('a', ST_GeomFromText('LINESTRING(10 43 0 0, 10.1 43 60000 0)', 4326))");
		assertError(ServerHarness.request("CREATE RESULT TABLE s_x EXECUTING NOSUCHOPERATOR FROM (SELECT * FROM s_mp)"),
				"Unknown operator NOSUCHOPERATOR");
		assertError(ServerHarness.request("CREATE RESULT TABLE s_x EXECUTING MOVINGPOINTCOMPARISONTRANSFORMATION FROM (SELECT * FROM s_mp)"),
				"The parameter METHOD is missing");
		// the second source is run again for each row of the first: that run's error reaches the reply
		ServerHarness.sql("DROP SEQUENCE IF EXISTS s_seq", "CREATE SEQUENCE s_seq");
		// nextval returns 1, 2 and 3 on successive evaluations, so 1 / (3 - n) fails only on the
		// third evaluation. The earlier runs of the second source succeed.
		assertError(ServerHarness.request("CREATE RESULT TABLE s_x EXECUTING MOVINGPOINTCOMPARISONTRANSFORMATION FROM (SELECT id, object FROM s_mp),"
				+ " (SELECT * FROM s_mp WHERE 1 / (3 - nextval('s_seq')) >= 0) WHERE MOVINGPOINTCOMPARISONTRANSFORMATION.METHOD=TRAJECTORYEND"),
				"division by zero");
		// an operator that makes no result table: the select of the result fails
		assertError(ServerHarness.request("CREATE RESULT TABLE s_none EXECUTING STATISTICS FROM (SELECT * FROM s_mp) WHERE STATISTICS.TYPE=NONE"),
				"relation \"s_none\" does not exist");
	}
}
