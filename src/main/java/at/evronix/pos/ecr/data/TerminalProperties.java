package at.evronix.pos.ecr.data;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Terminal settings from a UTF-8 properties file:
 * evronix.gateway.terminal.TID.password and the header lines
 * evronix.gateway.terminal.TID.header.1, .header.2, ... (numbered without gaps).
 */
public class TerminalProperties implements InterfaceTerminal {

	private static final String PREFIX = "evronix.gateway.terminal.";

	private final Properties properties = new Properties();

	public TerminalProperties(String propertiesFile) throws IOException {
		try (Reader in = new InputStreamReader(new FileInputStream(propertiesFile), StandardCharsets.UTF_8)) {
			properties.load(in);
		}
	}

	/** @throws IllegalArgumentException if the terminal has no password configured */
	@Override
	public String getPassword(String terminalId) {
		String password = properties.getProperty(PREFIX + terminalId + ".password");
		if (password == null) {
			throw new IllegalArgumentException("Terminal " + terminalId + " is not configured");
		}
		return password;
	}

	/** @throws IllegalArgumentException if the terminal has no password configured */
	@Override
	public String[] getHeaders(String terminalId) {
		getPassword(terminalId);
		List<String> lines = new ArrayList<>();
		String line;
		while ((line = properties.getProperty(PREFIX + terminalId + ".header." + (lines.size() + 1))) != null) {
			lines.add(line);
		}
		return lines.toArray(new String[0]);
	}
}
