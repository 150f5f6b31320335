package at.evronix.pos.ecr;

/** The connection to the terminal broke or timed out; the transaction state is unknown. */
public class ECRCommunicationException extends Exception {

	public ECRCommunicationException(Throwable cause) {
		super(cause);
	}
}
