package system;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.google.gson.JsonObject;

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
}
