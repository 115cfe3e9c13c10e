/*
 * Swaps System.out for a UTF-8 buffer while TestParameter.main runs, and expects the output to end
 * with 张三, 18 and 3.14, one per line.
 */
package org.qualaro.mvc.test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestParameterTest {

	@Test
	public void mainBindsAndPrintsValues() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			TestParameter.main(new String[0]);
		} finally {
			// Restored in finally so that a failing main does not leave later output going into
			// the buffer.
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		assertTrue(printed, printed.endsWith("张三" + System.lineSeparator() + "18" + System.lineSeparator() + "3.14" + System.lineSeparator()));
	}

}
