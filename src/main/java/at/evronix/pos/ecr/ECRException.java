package at.evronix.pos.ecr;

/** A terminal operation failed (bad input, refused or unparsable request). */
public class ECRException extends Exception {

	public ECRException(String message) {
		super(message);
	}

	public ECRException(Throwable cause) {
		super(cause);
	}
}
