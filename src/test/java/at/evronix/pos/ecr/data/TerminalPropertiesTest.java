/*
 * Writes a temporary properties file keyed evronix.gateway.terminal.<id>.<name> and checks that
 * TerminalProperties returns a terminal's password and its numbered header lines in order. It also
 * checks that an unknown terminal id throws.
 */
package at.evronix.pos.ecr.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class TerminalPropertiesTest {

	private static TerminalProperties load() throws Exception {
		File f = File.createTempFile("terminals", ".properties");
		f.deleteOnExit();
		// The file is written as UTF-8 with an umlaut, so the header comparison also checks that
		// it is read in that encoding.
		Files.write(f.toPath(), ("evronix.gateway.terminal.3510001.password=abcdefgh\n"
				+ "evronix.gateway.terminal.3510001.header.1=Hotel Größing\n"
				+ "evronix.gateway.terminal.3510001.header.2=Wien\n").getBytes(StandardCharsets.UTF_8));
		return new TerminalProperties(f.getPath());
	}

	@Test
	public void readsPasswordAndHeaderLines() throws Exception {
		TerminalProperties t = load();
		assertEquals("abcdefgh", t.getPassword("3510001"));
		assertArrayEquals(new String[] { "Hotel Größing", "Wien" }, t.getHeaders("3510001"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownTerminalThrows() throws Exception {
		// Terminal 3510002 has no entries, so getHeaders throws IllegalArgumentException instead
		// of returning an empty array.
		load().getHeaders("3510002");
	}
}
