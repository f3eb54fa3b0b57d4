/*
 * Writes a tab-separated point file, runs the stationary flock computer's main on it, and checks
 * the flock report it writes to the output file.
 */
package algorithms.flocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LongestDurationFlockComputer3StationaryTest {

	@Test
	public void threeObjectsMovingTogetherMakeOneFlock() throws Exception {
		File dir = Files.createTempDirectory("flock").toFile();
		File in = new File(dir, "points.txt"), out = new File(dir, "flocks.txt");
		StringBuilder b = new StringBuilder();
		// Each line holds id, slice, x and y. At slice s an object is at (100+dx+10s, 200+dy+10s),
		// so a, b and c stay within about 1.4 units of each other while d stays about 500 units
		// away.
		String[][] objects = { { "a_0", "0", "0" }, { "b_0", "1", "0" }, { "c_0", "0", "1" }, { "d_0", "500", "500" } };
		for (String[] o : objects)
			for (int s = 1; s <= 4; s++)
				b.append(o[0]).append('\t').append(s).append('\t').append(100 + Integer.parseInt(o[1]) + 10 * s)
						.append('\t').append(200 + Integer.parseInt(o[2]) + 10 * s).append('\n');
		Files.writeString(in.toPath(), b);
		LongestDurationFlockComputer3Stationary.main(new String[] { "5", "3", "4", "1", in.getPath(), out.getPath(),
				"false", dir.getPath() + "/", "false" });
		String flocks = Files.readString(out.toPath());
		// Splitting on the marker gives one more piece than there are flocks, so this asserts
		// exactly one flock.
		assertEquals(1, flocks.split("Flock ID:").length - 1);
		assertTrue(flocks.contains("Number of Time Slices: 4"));
		assertTrue(flocks.contains("Neighbors: b_0") && flocks.contains("\nc_0\n") && flocks.contains("Base a_0"));
		assertTrue(!flocks.contains("d_0"));
	}
}
