package at.evronix.pos.ecr;

/** The kind of operation an answer belongs to, with the German label printed on receipts. */
public enum TransactionType {
	UNKNOWN("Unbekannt"),
	PURCHASE("Kauf"),
	CAPTURE("Buchung"),
	CANCEL("Storno"),
	REFUND("Gutschrift"),
	PREAUTH("Reservierung"),
	PREAUTH_CANCEL("Storno Reservierung"),
	STATUS("Status"),
	OPEN_SYSTEM_MENU("Systemmenü"),
	ABORT("Abbruch"),
	BATCH_TOTALS("Summenbericht"),
	CLOSE_BATCH("Tagesabschluss"),
	RECONCILIATION("Abgleich"),
	DIAGNOSIS("Diagnose"),
	RESTART_APPLICATION("Neustart"),
	CONNECTION_STATUS("Verbindungsstatus"),
	MOTO("Kauf (MOTO)");

	final String label;

	TransactionType(String label) {
		this.label = label;
	}
}
