/*
 * Checks that with no logger set, LogManager's default turns a warn call into one
 * java.util.logging WARNING record on the at.evronix logger, with the message unchanged.
 */
package at.evronix.pos.logger;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LogManagerTest {

	@Test
	public void defaultLoggerWritesThroughJavaUtilLogging() {
		final List<LogRecord> records = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) { records.add(r); }
			public void flush() { }
			public void close() { }
		};
		Logger.getLogger("at.evronix").addHandler(handler);
		try {
			LogManager.setLogger(null);
			LogManager.getLogger().warn("no answer");
			assertEquals(1, records.size());
			assertEquals(Level.WARNING, records.get(0).getLevel());
			assertEquals("no answer", records.get(0).getMessage());
		} finally {
			// java.util.logging loggers are global, so the handler is removed in finally to stop
			// it collecting records in later tests.
			Logger.getLogger("at.evronix").removeHandler(handler);
		}
	}
}
