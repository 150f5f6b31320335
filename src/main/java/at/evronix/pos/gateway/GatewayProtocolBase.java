package at.evronix.pos.gateway;

/** A protocol that the gateway speaks with a connected system. */
public abstract class GatewayProtocolBase {

	/** The bytes that end one message. */
	public abstract byte[] getDelimiter();

	/** The answer to one message (without its delimiter). */
	public abstract String processInput(String input);
}
