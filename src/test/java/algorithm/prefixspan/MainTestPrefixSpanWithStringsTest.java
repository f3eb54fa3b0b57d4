/*
 * Runs the PrefixSpan string example's main with standard output captured, then checks the printed
 * counts and one pattern.
 */
package algorithm.prefixspan;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTestPrefixSpanWithStringsTest {

	@Test
	public void printsStatisticsAndPatternsOfTheShippedFile() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			MainTestPrefixSpanWithStrings.main(new String[0]);
		} finally {
			// Restored in finally so a failing main does not leave later tests writing into the
			// buffer.
			System.setOut(old);
		}
		String s = out.toString();
		assertTrue(s, s.contains("sequences: 5") && s.contains("frequent patterns: 4"));
		assertTrue(s, s.contains("(station)(office)  support: 5"));
	}
}
