package at.evronix.pos.ecr.tecs;

/** The one-character origin of a transaction, sent in the request record. */
public enum TecsTxOriginIdentifier {
	/** card present */
	FACE2FACE("0"),
	/** mail or telephone order, card not present */
	MOTO("1"),
	CAPTURE("2"),
	/** account verification, a purchase of zero */
	AVT("3"),
	PRE_AUTHORIZATION("4");

	private final String code;

	TecsTxOriginIdentifier(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
