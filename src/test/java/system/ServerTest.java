package system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.Test;

import com.google.gson.JsonObject;

import system.dbmanager.ConnectionManager;
import system.dbmanager.Static;

public class ServerTest {

	@Test
	public void plainSqlScriptIsRunAndAnswered() throws Exception {
		ServerHarness.sql("DROP TABLE IF EXISTS srv_plain");
		JsonObject r = ServerHarness.request("CREATE TABLE srv_plain(a int, b text)",
				"INSERT INTO srv_plain VALUES (1, 'x')", "INSERT INTO srv_plain VALUES (2, 'y')",
				"SELECT * FROM srv_plain ORDER BY a");
		assertEquals("OK", r.get("status").getAsString());
		assertEquals("SELECT * FROM srv_plain ORDER BY a", r.get("selectionQuery").getAsString());
		assertEquals(Arrays.asList("1|x", "2|y"), ServerHarness.rows(r.get("selectionQuery").getAsString()));
	}

	@Test
	public void aFullPoolClosesWhatItTakesBackAndHandsEachConnectionOutOnce() throws Exception {
		ServerHarness.start();
		Connection[] c = new Connection[Static.POOLSIZE + 2];
		for (int i = 0; i < c.length; i++)
			c[i] = ConnectionManager.getConnection();
		ConnectionManager.freeConnection();
		assertTrue(c[0].isClosed());
		for (int i = 1; i < c.length; i++)
			assertNotSame("connection " + i, c[i - 1], c[i]);
		assertEquals("OK", ServerHarness.request("SELECT 1").get("status").getAsString());
	}
}
