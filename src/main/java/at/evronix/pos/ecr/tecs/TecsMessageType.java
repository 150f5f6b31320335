package at.evronix.pos.ecr.tecs;

/** The 4-character message type of a request or answer record (positions 24-27). */
public enum TecsMessageType {
	PURCHASE("1000"),
	PURCHASE_WITH_TIP("1001"),
	CAPTURE("1002"),
	CANCELLATION("1003"),
	CREDIT_NOTE("1004"),
	GRATUITY("1005"),
	TERMINAL_STATUS("2000"),
	SYSTEM_MENU("2001"),
	ABORT("2002"),
	CLOSE_BATCH("3000"),
	RECONCILIATION("3001"),
	DIAGNOSIS("4000"),
	KILL_APPLICATION("4001"),
	CONNECTION_STATUS("4002"),
	/** the final answer to a payment request */
	TRANSACTION_RESPONSE("9000");

	private final String code;

	TecsMessageType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
