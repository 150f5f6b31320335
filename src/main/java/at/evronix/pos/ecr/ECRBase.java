package at.evronix.pos.ecr;

import at.evronix.pos.ecr.tecs.TecsClient;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLSocketFactory;

/** What every terminal client shares: the connection settings and the operations. */
public abstract class ECRBase {

	protected ILogger log = LogManager.getLogger();

	protected String tid = "00000000";
	protected String password = "12345678";
	protected String host = "localhost";
	protected int port = 9990;
	/** in milliseconds; a purchase waits for the cardholder */
	protected int timeout = 3 * 60 * 1000;
	protected boolean sslflag = false;
	protected String language = "EN";
	protected String currency = "EUR";
	/** id of the last answer */
	protected String transactionId = "";

	private static long lastGeneratedId;

	protected ECRBase() {
	}

	protected ECRBase(String tid, String password) {
		this.tid = tid;
		this.password = password;
	}

	protected ECRBase(String tid, String password, String host, int port, int timeout, boolean sslflag) {
		this(tid, password);
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.sslflag = sslflag;
	}

	protected ECRBase(String tid, String password, String host, int port, int timeout, boolean sslflag, String language) {
		this(tid, password, host, port, timeout, sslflag);
		this.language = language;
	}

	protected ECRBase(String tid, String password, String host, int port, int timeout, boolean sslflag, String language, String currency) {
		this(tid, password, host, port, timeout, sslflag, language);
		this.currency = currency;
	}

	/** A client on the default settings. */
	public static TecsClient getTecsClient() {
		return new TecsClient();
	}

	/** The version in the library's manifest, or null when there is none. */
	protected String getImplementationVersion() {
		Package p = ECRBase.class.getPackage();
		return p == null ? null : p.getImplementationVersion();
	}

	/** The platform's default factory, so the javax.net.ssl trust-store properties apply. */
	protected SSLSocketFactory getSSLSocketFactory() {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	/**
	 * A fresh numeric transaction id: date and time to the millisecond plus a 2-digit counter
	 * (19 digits, fits a long); ids increase, so two in the same millisecond still differ.
	 */
	private static synchronized String newTransactionId() {
		long now = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())) * 100;
		lastGeneratedId = Math.max(now, lastGeneratedId + 1);
		return String.valueOf(lastGeneratedId);
	}

	public String getLastTransactionId() {
		return transactionId;
	}

	public String getCurrency() {
		return currency;
	}

	/** Starts reading a contactless card; only clients with a reader override it. */
	public void startCTLSCardRead(int timeoutMilliseconds) {
		log.warn(getClass().getSimpleName() + " has no contactless card reader");
	}

	public void stopCTLSCardRead() {
		log.warn(getClass().getSimpleName() + " has no contactless card reader");
	}

	// Short forms: amounts in currency units, a fresh transaction id, this client's currency, client id 0.

	public Response purchase(double amount, String reference) throws ECRException, ECRCommunicationException {
		return purchase(newTransactionId(), currency, amount, 0, reference, 0, false);
	}

	public Response purchase(String transactionId, String currency, double amount, String reference, int clientId)
			throws ECRException, ECRCommunicationException {
		return purchase(transactionId, currency, amount, 0, reference, clientId, false);
	}

	public Response capture(double amount, String originalTransactionId) throws ECRException, ECRCommunicationException {
		return capture(currency, amount, newTransactionId(), originalTransactionId, 0);
	}

	public Response cancel(double amount, String originalTransactionId) throws ECRException, ECRCommunicationException {
		return cancel(currency, amount, newTransactionId(), originalTransactionId, 0);
	}

	/** A refund that refers to no original transaction. */
	public Response refund(String transactionId, String currency, double amount, String reference)
			throws ECRException, ECRCommunicationException {
		return refund(transactionId, null, currency, amount, reference, 0);
	}

	public abstract Response capture(String currency, double amount, String transactionId, String originalTransactionId,
			int clientId) throws ECRException, ECRCommunicationException;

	public abstract Response purchase(String transactionId, String currency, double amount, double tip, String reference,
			int clientId, boolean moto) throws ECRException, ECRCommunicationException;

	public abstract Response cancel(String currency, double amount, String transactionId, String originalTransactionId,
			int clientId) throws ECRException, ECRCommunicationException;

	public abstract Response refund(String transactionId, String originalTransactionId, String currency, double amount,
			String reference, int clientId) throws ECRException, ECRCommunicationException;

	public abstract Response preauth(String transactionId, String currency, double amount, String reference, int clientId)
			throws ECRException, ECRCommunicationException;

	public abstract Response preauthCancel(String currency, double amount, String transactionId,
			String originalTransactionId, int clientId) throws ECRException, ECRCommunicationException;

	public abstract Response status() throws ECRException, ECRCommunicationException;

	public abstract Response openSystemMenu() throws ECRException, ECRCommunicationException;

	/** Aborts the pending purchase. */
	public abstract Response abort(String transactionId) throws ECRException, ECRCommunicationException;

	public abstract Response batchTotals(int clientId) throws ECRException, ECRCommunicationException;

	/** End of day. */
	public abstract Response closeBatch(int clientId) throws ECRException, ECRCommunicationException;

	public abstract Response diagnosis() throws ECRException, ECRCommunicationException;

	public abstract Response restartPaymentApplication() throws ECRException, ECRCommunicationException;

	public abstract Response connectionStatus() throws ECRException, ECRCommunicationException;
}
