package at.evronix.pos.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the logger that the library's classes take when they are created. Until the app sets
 * one, that is a logger writing through java.util.logging.
 */
public final class LogManager {

	private static final ILogger DEFAULT = new JulLogger(Logger.getLogger("at.evronix"));
	private static volatile ILogger logger = DEFAULT;

	private LogManager() {
	}

	/** null goes back to the java.util.logging default. */
	public static void setLogger(ILogger newLogger) {
		logger = newLogger == null ? DEFAULT : newLogger;
	}

	public static ILogger getLogger() {
		return logger;
	}

	private static final class JulLogger implements ILogger {
		private final Logger jul;

		JulLogger(Logger jul) {
			this.jul = jul;
		}

		private void log(Level level, Object message, Throwable t) {
			jul.log(level, String.valueOf(message), t);
		}

		public void debug(Object m) { log(Level.FINE, m, null); }
		public void debug(Object m, Throwable t) { log(Level.FINE, m, t); }
		public void info(Object m) { log(Level.INFO, m, null); }
		public void info(Object m, Throwable t) { log(Level.INFO, m, t); }
		public void warn(Object m) { log(Level.WARNING, m, null); }
		public void warn(Object m, Throwable t) { log(Level.WARNING, m, t); }
		public void error(Object m) { log(Level.SEVERE, m, null); }
		public void error(Object m, Throwable t) { log(Level.SEVERE, m, t); }
		// java.util.logging has no level above SEVERE
		public void fatal(Object m) { log(Level.SEVERE, m, null); }
		public void fatal(Object m, Throwable t) { log(Level.SEVERE, m, t); }
	}
}
