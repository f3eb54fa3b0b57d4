/*
 * Runs the server's Main in a daemon thread of this JVM and talks to it over RabbitMQ on
 * 127.0.0.1. A request is a JSON message put on the fast input queue. The reply is found on the
 * output queue by its jobid. Direct JDBC helpers prepare input tables and read results from the
 * database named in database.properties. start() must come first: request() calls it itself, and
 * it runs the server only once.
 */
package system;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

/** Starts the server (system.controller.Main) once in this JVM and talks to it as the web application does. */
public class ServerHarness {

	/**
	 * Queue names come from MatlasConfiguration's Properties.
	 */
	private static final Properties SETTINGS = system.rabbit.MatlasConfiguration.getInstance().Properties;
	public static final String FAST = SETTINGS.getProperty("rabbitmq.FastInputChannel"),
			OUTPUT = SETTINGS.getProperty("rabbitmq.OutputChannel"),
			NOTIFICATIONS = SETTINGS.getProperty("rabbitmq.NotificationChannel");
	/**
	 * Shared by every test in the JVM. It stays null until start() sets it, and start() is
	 * synchronized.
	 */
	private static Channel channel;
	/** The database that database.properties in the working folder names, as the server reads it. */
	public static final String URL = setting("jdbc.url");

	/**
	 * Reads database.properties from the working folder again on each call. An IOException becomes
	 * an IllegalStateException, and an absent key gives null.
	 */
	static String setting(String key) {
		Properties p = new Properties();
		try (java.io.FileInputStream in = new java.io.FileInputStream("database.properties")) {
			p.load(in);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return p.getProperty(key);
	}

	/**
	 * Every later call returns the same channel.
	 */
	public static synchronized Channel start() throws Exception {
		if (channel != null)
			return channel;
		ConnectionFactory f = new ConnectionFactory();
		f.setHost("127.0.0.1");
		channel = f.newConnection().createChannel();
		for (String q : new String[] { FAST, OUTPUT, NOTIFICATIONS }) {
			// Declares each queue durable, non-exclusive and not auto-deleted, then purges it so
			// that messages left from earlier runs are not read as replies.
			channel.queueDeclare(q, true, false, false, null);
			channel.queuePurge(q);
		}
		Thread t = new Thread(() -> system.controller.Main.main(new String[0]));
		t.setDaemon(true);
		t.start();
		// Waits at most 600 × 100 ms = 60 s for a consumer on the fast queue, which shows that the
		// server is listening.
		for (int i = 0; i < 600 && channel.consumerCount(FAST) == 0; i++)
			Thread.sleep(100);
		if (channel.consumerCount(FAST) == 0)
			throw new IllegalStateException("server did not start");
		return channel;
	}

	/** Sends one request whose script is the statements, and returns the reply to it. */
	public static JsonObject request(String... statements) throws Exception {
		Channel ch = start();
		String jobid = UUID.randomUUID().toString();
		JsonObject req = new JsonObject();
		req.addProperty("jobid", jobid);
		// The statements become a JSON array under "execution", one element per statement, in the
		// given order.
		req.add("execution", JsonParser.parseString(new com.google.gson.Gson().toJson(new ArrayList<>(Arrays.asList(statements)))));
		ch.basicPublish("", FAST, null, req.toString().getBytes("UTF-8"));
		// Gives the reply at most 120 s.
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			// Auto-acknowledge removes each message it reads, so replies to other jobids are taken
			// off the output queue and dropped.
			GetResponse r = ch.basicGet(OUTPUT, true);
			if (r == null) {
				Thread.sleep(50);
				continue;
			}
			JsonObject resp = JsonParser.parseString(new String(r.getBody(), "UTF-8")).getAsJsonObject();
			if (jobid.equals(resp.getAsJsonObject("originalQueueMessage").get("jobid").getAsString()))
				return resp;
		}
		throw new IllegalStateException("no reply to " + jobid);
	}

	public static Connection db() throws SQLException {
		// Opens a new connection as postgres on each call. Callers close it.
		return DriverManager.getConnection(URL, "postgres", "");
	}

	/** Runs SQL statements on the database (setup of input tables). */
	public static void sql(String... statements) throws SQLException {
		// Runs the statements in order on one Statement. The first failure throws, and the later
		// statements do not run.
		try (Connection c = db(); Statement s = c.createStatement()) {
			for (String q : statements)
				s.execute(q);
		}
	}

	/** The rows of a query, each as its columns' texts joined by '|'. */
	public static List<String> rows(String query) throws SQLException {
		List<String> out = new ArrayList<>();
		try (Connection c = db(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder b = new StringBuilder();
				for (int i = 1; i <= n; i++)
					b.append(i > 1 ? "|" : "").append(rs.getString(i));
				out.add(b.toString());
			}
		}
		return out;
	}
}
