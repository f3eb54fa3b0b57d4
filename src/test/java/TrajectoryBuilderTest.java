/*
 * Runs the TrajectoryBuilder program in a child JVM with a config file that names a database, an
 * input query, column names, an output table and a time gap. Each test checks the exit code, the
 * printed messages and the stored trajectories. The point rows of each user are expected as
 * LINESTRING ZM rows whose Z is epoch milliseconds. A new row starts wherever consecutive points
 * are further apart in time than MAX_TIME_GAP.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;

import system.ServerHarness;

public class TrajectoryBuilderTest {

	private static String run(int status, String... args) throws Exception {
		// The first four slots hold the java binary, the classpath flag, this JVM's classpath and
		// the main class; the arguments follow.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "TrajectoryBuilder";
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		// The output is the failure message, so a wrong exit code shows what the program printed.
		assertEquals(out, status, p.waitFor());
		return out;
	}

	@Test
	public void helpPrintsUsage() throws Exception {
		String out = run(0, "-h");
		assertTrue(out.contains("TrajectoryBuilder <config_file>"));
		assertTrue(out.contains("MAX_TIME_GAP = "));
	}

	@Test
	public void pointsBecomeTrajectoriesCutAtTheTimeGap() throws Exception {
		ServerHarness.sql("DROP TABLE IF EXISTS tb_gps", "CREATE TABLE tb_gps(uid text, lon float8, lat float8, t text)",
				"INSERT INTO tb_gps VALUES ('u1',10.0,43.0,'2020-01-01 10:00:00'),('u1',10.001,43.001,'2020-01-01 10:01:00'),"
						+ "('u1',10.003,43.003,'2020-01-01 12:00:00'),('u1',10.004,43.004,'2020-01-01 12:01:00'),"
						+ "('u2',11.0,44.0,'2020-01-01 09:00:00'),('u2',11.001,44.0,'2020-01-01 09:01:00'),('u2',11.002,44.0,'2020-01-01 09:02:00')");
		assertTrue(run(0, config("select * from tb_gps order by uid, t", "tb_traj")).contains("Process done. Result in tb_traj"));
		// u1's points at 10:01 and 12:00 are 119 minutes apart, more than 1800 s, so u1 yields
		// u1_0 and u1_1. Z is the time read as UTC epoch milliseconds, e.g. 10:00:00 gives
		// 1577872800000, and M is 0.
		assertEquals(Arrays.asList(
				"u1_0|LINESTRING ZM (10 43 1577872800000 0,10.001 43.001 1577872860000 0)|4326",
				"u1_1|LINESTRING ZM (10.003 43.003 1577880000000 0,10.004 43.004 1577880060000 0)|4326",
				"u2_0|LINESTRING ZM (11 44 1577869200000 0,11.001 44 1577869260000 0,11.002 44 1577869320000 0)|4326"),
				ServerHarness.rows("SELECT id, ST_AsText(object), ST_SRID(object) FROM tb_traj ORDER BY id"));
	}

	private static String config(String input, String output) throws Exception {
		File conf = File.createTempFile("trajectory", ".conf");
		try (FileWriter w = new FileWriter(conf)) {
			// A MAX_TIME_GAP of 1800 splits u1's 119-minute gap but not the one-minute steps.
			w.write("URL=" + ServerHarness.URL + "\nUSER=postgres\nPASSWORD=\n" + "INPUT_QUERY=" + input
					+ "\nUSER_ID=uid\nLON=lon\nLAT=lat\nTIME=t\n" + "OUTPUT_TABLE=" + output + "\nMAX_TIME_GAP=1800\n");
		}
		return conf.getPath();
	}

	@Test
	public void aFailedBuildOrStoreExitsWithAnErrorAndNotDone() throws Exception {
		// times the default pattern cannot read, then an output table in a schema that does not exist
		String out = run(1, config("select 'u1' uid, 10.0 lon, 43.0 lat, '2020-01-01T10:00:00' t", "tb_traj_iso"));
		assertTrue(out, out.contains("Unparseable date") && !out.contains("Process done"));
		// The two rows make a valid trajectory, so this run fails only when storing into a schema
		// that does not exist.
		out = run(1, config("select * from (values ('u1', 10.0, 43.0, '2020-01-01 10:00:00'), ('u1', 10.001, 43.001,"
				+ " '2020-01-01 10:01:00')) v(uid, lon, lat, t)", "tb_nosuchschema.tb_traj"));
		assertTrue(out, out.contains("relation \"tb_nosuchschema.tb_traj\" does not exist") && !out.contains("Process done"));
	}
}
