package at.evronix.pos.ecr.data;

/** Where the gateway finds the settings of each terminal it talks to. */
public interface InterfaceTerminal {

	/** @throws Exception if the terminal is not configured */
	String getPassword(String terminalId) throws Exception;

	/** The merchant's receipt header lines. @throws Exception if the terminal is not configured */
	String[] getHeaders(String terminalId) throws Exception;
}
