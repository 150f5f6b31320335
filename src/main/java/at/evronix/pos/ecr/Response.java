package at.evronix.pos.ecr;

import at.evronix.helper.StringHelper;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The data of one terminal answer. Terminal-specific parsers fill it in through the setters. */
public class Response {

	/** Receipt width in characters. */
	private static final int WIDTH = 27;
	private static final String RULE = "---------------------------\n";

	private static String[] merchantHeader;

	protected final ILogger log = LogManager.getLogger();

	private String transactionId = "";
	private Date transactionDate;
	private String authCode = "";
	private boolean ok;
	private String responseCode = "";
	private String responseText = "";
	private TransactionType transactionType = TransactionType.UNKNOWN;
	private String expiry = "";
	private String pan = "";
	private String cardNumber = "";
	private String cardToken = "";
	private String acquirer = "";
	private String brand = "";
	private String vu = "";
	private String operator = "";
	private String serialNo = "";
	private String stan = "";
	private String serviceCode = "";
	private int totalCountCredit;
	private double totalAmountCredit;
	private int totalCountDebit;
	private double totalAmountDebit;
	private String hardwareTerminal = "";
	private String host = "";
	private String networkMedia = "";
	private String swVersion = "";
	private String packageVersion = "";
	private String firmwareVersion = "";
	private double amount;
	private double tipAmount;
	private String terminalIpAddress = "";
	private String terminalSubnetMask = "";
	private String terminalGateway = "";
	private String macAddress = "";
	private boolean contactless;
	private boolean signature;
	private String cvm = "";
	private String applicationIdentifier = "";
	private String actionCode = "";
	private String sdkVersion = "";
	private String reconciliationData = "";
	private JsonElement eodDetails;
	private String clientId = "";
	private String reference = "";
	private String terminal = "";
	private String currency = "";
	private String language = "";
	private boolean diagnosisReturnsDifferentTID;

	/** The merchant's header lines, printed on top of getMerchantReceipt and getCustomerReceipt. */
	public static void setMerchantHeader(String[] header) {
		merchantHeader = header == null ? null : header.clone();
	}

	public String getMerchantReceipt() {
		return GenerateReceipt(ReceiptHeader.SALES, merchantHeader);
	}

	public String getCustomerReceipt() {
		return GenerateReceipt(ReceiptHeader.CUSTOMER, merchantHeader);
	}

	/** This answer as receipt text, 27 characters wide, with German labels. */
	public String GenerateReceipt(ReceiptHeader copy, String[] headerLines) {
		StringBuilder r = new StringBuilder();
		if (headerLines != null) {
			for (String line : headerLines) {
				if (!StringHelper.isNullOrEmpty(line)) r.append(center(line.trim()));
			}
		}
		r.append(RULE);
		// a receipt printed without the terminal's date shows the time of printing
		Date date = transactionDate != null ? transactionDate : new Date();
		r.append(justify(new SimpleDateFormat("dd.MM.yyyy").format(date), new SimpleDateFormat("HH:mm:ss").format(date)));
		r.append(center(copy.name()));
		r.append(RULE);
		r.append("Terminal: ").append(terminal).append('\n');
		r.append("Beleg#  : ").append(reference).append('\n');
		if (!StringHelper.isNullOrEmpty(cardNumber)) {
			// keeps the last 4 characters, whatever the parser stored
			r.append(StringHelper.maskString(cardNumber, 0, cardNumber.length() - 4, 'X')).append('\n');
		}
		if (!StringHelper.isNullOrEmpty(applicationIdentifier)) r.append("AID:").append(applicationIdentifier).append('\n');
		if (!StringHelper.isNullOrEmpty(brand)) r.append("Karte:").append(brand).append('\n');
		r.append(transactionType.label).append("\n\n");
		r.append("SUMME\n");
		r.append(String.format(Locale.GERMANY, "%18s", currency + ": " + String.format(Locale.GERMANY, "%.2f", amount))).append("\n\n");
		if (!StringHelper.isNullOrEmpty(stan)) r.append(justify("Trace#:", stan));
		if (!StringHelper.isNullOrEmpty(authCode)) r.append("Autorisierungscode:").append(authCode).append('\n');
		r.append(center("(RC " + responseCode + ")"));
		for (String line : wrap(responseText)) r.append(center(line));
		return r.toString();
	}

	private static String center(String s) {
		int pad = Math.max(0, (WIDTH - s.length()) / 2);
		return new String(new char[pad]).replace('\0', ' ') + s + "\n";
	}

	private static String justify(String left, String right) {
		return left + String.format("%" + Math.max(1, WIDTH - left.length()) + "s", right) + "\n";
	}

	/** Splits text into lines of at most WIDTH characters at spaces. */
	private static List<String> wrap(String text) {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		if (text == null) return lines;
		for (String word : text.trim().split("\\s+")) {
			if (line.length() > 0 && line.length() + 1 + word.length() > WIDTH) {
				lines.add(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0) line.append(' ');
			line.append(word);
		}
		if (line.length() > 0) lines.add(line.toString());
		return lines;
	}

	public String getTransactionId() { return transactionId; }
	protected void setTransactionId(String transactionId) { this.transactionId = transactionId; }
	public Date getTransactionDate() { return transactionDate; }
	protected void setTransactionDate(Date transactionDate) { this.transactionDate = transactionDate; }
	public String getAuthCode() { return authCode; }
	protected void setAuthCode(String authCode) { this.authCode = authCode; }
	public boolean isOk() { return ok; }
	protected void setOk(boolean ok) { this.ok = ok; }
	public String getResponseCode() { return responseCode; }
	protected void setResponseCode(String responseCode) { this.responseCode = responseCode; }
	public String getResponseText() { return responseText; }
	protected void setResponseText(String responseText) { this.responseText = responseText; }
	public TransactionType getTransactionType() { return transactionType; }
	protected void setTransactionType(TransactionType transactionType) { this.transactionType = transactionType; }
	/** MM/YY */
	public String getExpiry() { return expiry; }
	protected void setExpiry(String expiry) { this.expiry = expiry; }
	public String getPAN() { return pan; }
	protected void setPAN(String pan) { this.pan = pan; }
	/** The masked card number. */
	public String getCardNumber() { return cardNumber; }
	protected void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
	public String getCardToken() { return cardToken; }
	protected void setCardToken(String cardToken) { this.cardToken = cardToken; }
	public String getAcquirer() { return acquirer; }
	protected void setAcquirer(String acquirer) { this.acquirer = acquirer; }
	public String getBrand() { return brand; }
	protected void setBrand(String brand) { this.brand = brand; }
	public String getVu() { return vu; }
	protected void setVu(String vu) { this.vu = vu; }
	public String getOperator() { return operator; }
	protected void setOperator(String operator) { this.operator = operator; }
	public String getSerialNo() { return serialNo; }
	protected void setSerialNo(String serialNo) { this.serialNo = serialNo; }
	/** The trace number. */
	public String getStan() { return stan; }
	protected void setStan(String stan) { this.stan = stan; }
	public String getServiceCode() { return serviceCode; }
	protected void setServiceCode(String serviceCode) { this.serviceCode = serviceCode; }
	protected void setTotalCountCredit(int totalCountCredit) { this.totalCountCredit = totalCountCredit; }
	protected void setTotalAmountCredit(double totalAmountCredit) { this.totalAmountCredit = totalAmountCredit; }
	protected void setTotalCountDebit(int totalCountDebit) { this.totalCountDebit = totalCountDebit; }
	protected void setTotalAmountDebit(double totalAmountDebit) { this.totalAmountDebit = totalAmountDebit; }
	/** The terminal id that the device itself reports. */
	protected String getHardwareTerminal() { return hardwareTerminal; }
	protected void setHardwareTerminal(String hardwareTerminal) { this.hardwareTerminal = hardwareTerminal; }
	protected String getHardwareTerminalID() { return hardwareTerminal; }
	protected void setHost(String host) { this.host = host; }
	protected void setNetworkMedia(String networkMedia) { this.networkMedia = networkMedia; }
	protected void setSwVersion(String swVersion) { this.swVersion = swVersion; }
	protected void setPackageVersion(String packageVersion) { this.packageVersion = packageVersion; }
	protected void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
	/** In currency units, tip included. */
	public double getAmount() { return amount; }
	protected void setAmount(double amount) { this.amount = amount; }
	public double getTipAmount() { return tipAmount; }
	public void setTipAmount(double tipAmount) { this.tipAmount = tipAmount; }
	protected void setTerminalIpAddress(String terminalIpAddress) { this.terminalIpAddress = terminalIpAddress; }
	protected void setTerminalSubnetMask(String terminalSubnetMask) { this.terminalSubnetMask = terminalSubnetMask; }
	protected void setTerminalGateway(String terminalGateway) { this.terminalGateway = terminalGateway; }
	protected void setMacAddress(String macAddress) { this.macAddress = macAddress; }
	public boolean isContactless() { return contactless; }
	protected void setContactless(boolean contactless) { this.contactless = contactless; }
	/** The cardholder has to sign the merchant's copy. */
	public boolean isSignature() { return signature; }
	public void setSignature(boolean signature) { this.signature = signature; }
	public String getCVM() { return cvm; }
	protected void setCVM(String cvm) { this.cvm = cvm; }
	protected void setApplicationIdentifier(String applicationIdentifier) { this.applicationIdentifier = applicationIdentifier; }
	protected void setActionCode(String actionCode) { this.actionCode = actionCode; }
	protected void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }
	protected void setReconciliationData(String reconciliationData) { this.reconciliationData = reconciliationData; }
	protected void setEodDetails(JsonElement eodDetails) { this.eodDetails = eodDetails; }
	protected void setClientId(String clientId) { this.clientId = clientId; }
	/** The receipt number that the ECR sent with the request. */
	public String getReceiptNo() { return reference; }
	protected void setReference(String reference) { this.reference = reference; }
	public String getTerminal() { return terminal; }
	protected void setTerminal(String terminal) { this.terminal = terminal; }
	protected void setCurrency(String currency) { this.currency = currency; }
	public void setLanguage(String language) { this.language = language; }
	protected boolean isDiagnosisReturnsDifferentTID() { return diagnosisReturnsDifferentTID; }
	protected void setDiagnosisReturnsDifferentTID(boolean different) { this.diagnosisReturnsDifferentTID = different; }
}
