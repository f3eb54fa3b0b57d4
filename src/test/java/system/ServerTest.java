/*
 * Tests the server with a plain SQL script, the ConnectionManager pool when more connections are
 * asked for than it holds, and DBManager.storeDataClob on a connection wrapped in reflection
 * proxies. The proxies let the Oracle-only setStringForClob calls reach a PostgreSQL statement.
 */
package system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;

import oracle.jdbc.OraclePreparedStatement;

import org.junit.Test;

import com.google.gson.JsonObject;

import system.dbmanager.ConnectionManager;
import system.dbmanager.DBManager;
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
		// Runs the returned selectionQuery again to check the inserted rows.
		assertEquals(Arrays.asList("1|x", "2|y"), ServerHarness.rows(r.get("selectionQuery").getAsString()));
	}

	@Test
	public void aFullPoolClosesWhatItTakesBackAndHandsEachConnectionOutOnce() throws Exception {
		ServerHarness.start();
		// Asks for two more connections than POOLSIZE.
		Connection[] c = new Connection[Static.POOLSIZE + 2];
		for (int i = 0; i < c.length; i++)
			c[i] = ConnectionManager.getConnection();
		// The first connection handed out is expected to be closed after freeConnection() with no
		// argument.
		ConnectionManager.freeConnection();
		assertTrue(c[0].isClosed());
		for (int i = 1; i < c.length; i++)
			assertNotSame("connection " + i, c[i - 1], c[i]);
		// The server must still answer after the pool has been overfilled.
		assertEquals("OK", ServerHarness.request("SELECT 1").get("status").getAsString());
	}

	@Test
	public void storeDataClobKeepsTheLinesAroundANullSlotAndAFailingLine() throws Exception {
		ServerHarness.start();
		ServerHarness.sql("DROP TABLE IF EXISTS srv_clob", "CREATE TABLE srv_clob(a varchar(5), b text)");
		DBManager db = new DBManager();
		// Reads the private connection field so it can be swapped for a proxy.
		Field f = DBManager.class.getDeclaredField("connection");
		f.setAccessible(true);
		Connection real = (Connection) f.get(db);
		// the statements of this connection take the clob strings as plain text, as an Oracle one would
		f.set(db, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> {
			if (!m.getName().equals("prepareStatement"))
				return call(real, m, a);
			PreparedStatement ps = (PreparedStatement) call(real, m, a);
			// The statement proxy implements OraclePreparedStatement. setStringForClob is sent to
			// setString, and every other method to the PreparedStatement method with the same name
			// and parameter types.
			return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { OraclePreparedStatement.class },
					(q, n, b) -> call(ps, n.getName().equals("setStringForClob")
							? PreparedStatement.class.getMethod("setString", int.class, String.class)
							: PreparedStatement.class.getMethod(n.getName(), n.getParameterTypes()), b));
		}));
		// The second slot is null, and "toolong" does not fit varchar(5), so its insert fails.
		// Only r1 and r4 are expected to be stored.
		db.bindVars = new Object[] { new Object[] { "r1", "one" }, null, new Object[] { "toolong", "x" },
				new Object[] { "r4", "four" } };
		db.storeDataClob("srv_clob");
		// Gives the unwrapped connection back to the pool.
		ConnectionManager.freeConnection(real);
		assertEquals(Arrays.asList("r1|one", "r4|four"), ServerHarness.rows("SELECT * FROM srv_clob ORDER BY a"));
	}

	/**
	 * Unwraps InvocationTargetException so that the proxies throw the real exception, for example
	 * an SQLException.
	 */
	private static Object call(Object target, Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
