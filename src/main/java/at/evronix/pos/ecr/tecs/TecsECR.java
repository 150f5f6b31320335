/*
 * Builds one fixed-width request message for a payment terminal from fields the caller sets, and
 * turns the terminal's reply back into a Response. Callers set msgType, currency, terminal and
 * amount before calling generate(). generate() also changes state: it adds the tip into amount,
 * may switch the origin identifier and may replace ecrData. getResponse() hands the reply text to
 * TecsResponse and then fills in request values the reply lacks, so it sees the amount as
 * generate() left it.
 */
package at.evronix.pos.ecr.tecs;

import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.Response;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class TecsECR {

	TecsMessageType msgType;
	Date transactionDate;
	double amount;
	double tip;
	String currency;
	long terminal;
	String receiptNumber = "";
	String paymentReason;
	String transactionPlace;
	String authorizationNumber;
	String ecrData = "";
	String cardNumber;
	String transactionId;
	String originalTransactionId;
	String password;
	String srcid = "01";
	TecsTxOriginIdentifier txoriginidentifier = TecsTxOriginIdentifier.FACE2FACE;
	String language = "EN";

	public TecsECR() {
		paymentReason = "";
		transactionPlace = "";
		authorizationNumber = "";
		Date now = new Date();
		transactionDate = now;
		// The leading zeros are literal text in the pattern. Milliseconds above 99 print as three
		// digits, which makes the id 21 chars long; generate() reparses it as a number and pads it
		// back to 20.
		transactionId = new SimpleDateFormat("0000yyyyMMddHHmmssSS").format(now);
	}
	
	public String getSrcid() {
		return srcid;
	}

	public void setSrcid(String srcid) {
		this.srcid = srcid;
	}

	public String getCardNumber()
	{
		return cardNumber;
	}

	public void setCardNumber(String cardNumnber)
	{
		this.cardNumber = cardNumnber;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Amount and tip come from the request only when the reply parsed them as zero. Currency,
	 * terminal, reference, client id and language always come from the request.
	 */
	public Response getResponse(String message){

		TecsResponse tecsResponse = new TecsResponse(message);

		if(tecsResponse.getAmount()==0.0)
			tecsResponse.setAmount(this.getAmount());
		
		if(tecsResponse.getTipAmount()==0.0)
			tecsResponse.setTipAmount(this.getTip());

		tecsResponse.setCurrency(this.getCurrency());
		tecsResponse.setTerminal(this.getTerminal()+"");
		// The reply's terminal id has its leading zeros stripped during parsing, so it matches the
		// plain decimal form of terminal. For example, a reported 00001234 against terminal 1234
		// sets no flag.
		if (tecsResponse.getHardwareTerminalID() != null && !tecsResponse.getHardwareTerminalID().isEmpty()){
			if (!tecsResponse.getHardwareTerminalID().equals(this.getTerminal()+"") ) {
				tecsResponse.setDiagnosisReturnsDifferentTID(true);
			}
		}
		tecsResponse.setReference(this.getReceiptNumber());
		tecsResponse.setClientId(this.getSrcid());
		tecsResponse.setLanguage(this.getLanguage());
		return tecsResponse;
	}

	/**
	 * Fields are appended in a fixed order with fixed widths. %-Ns pads but does not truncate, so
	 * a longer value shifts every later field. Any exception, including a currency that is not
	 * three chars long, is printed, and the partly built string is returned without its length
	 * prefix.
	 */
	public String generate() {
		String ret = "";

		String blocks = new String();

		try {
			// Parsing and reformatting normalises the id to exactly 20 digits; a non-numeric id
			// throws here.
			ret = ret + String.format("%020d", Long.parseLong(transactionId));

			ret = ret + msgType.getCode();

			ret = ret + new SimpleDateFormat("yyyyMMddHHmmss").format(transactionDate);

			ret = ret + String.format("%02d", Integer.valueOf(getSrcid()));

			String txCode = "0";

			// The first matching case chooses the 40-char block after the source id: a card
			// number, an original transaction reference for capture, gratuity or cancellation, a
			// refund reference for a credit note with an original id, or blanks. The same choice
			// sets the single-digit txCode appended later.
			if (!StringHelper.isNullOrEmpty(cardNumber)) {

				ret = ret + String.format("%1$-40s", cardNumber);
				setTxOriginIdentifier(TecsTxOriginIdentifier.MOTO);
				txCode = "2";

			} else if (msgType.equals(TecsMessageType.CAPTURE)) {

				ret = ret + String.format("%1$-40s", "TXID" + originalTransactionId );
				txCode = "1";

			} else if (msgType.equals(TecsMessageType.GRATUITY) || msgType.equals(TecsMessageType.CANCELLATION)) {

				ret = ret + String.format("%1$-40s", "TXID" + originalTransactionId );
				txCode = "2";

			} else if (msgType.equals(TecsMessageType.CREDIT_NOTE) && !StringHelper.isNullOrEmpty(originalTransactionId)) {

				// For example, original id 123, srcid 01 and terminal 42 give
				// TXID00000000000000000123_01_00000042. The replace also turns any space inside
				// the values into 0.
				String refundData = String.format("TXID%1$20s_%2$2s_%3$8s", originalTransactionId, srcid, terminal).replace(' ', '0');
				ret = ret + String.format("%1$-40s", refundData );
				setTxOriginIdentifier(TecsTxOriginIdentifier.MOTO);
				txCode = "2";
			} else {
				// Only the blank-block path reaches this point; a zero-amount purchase is sent
				// with the AVT origin.
				if (msgType.equals(TecsMessageType.PURCHASE) && getAmount()==0.0)
				{
					setTxOriginIdentifier(TecsTxOriginIdentifier.AVT);
				}
				blocks = "                                        ";
			}

			ret = ret + blocks;

			ret = ret + "    ";

			// The tip is folded into amount before it is written, so the amount field carries the
			// total in cents. For example, amount 12.34 and tip 1.00 write 00000001334.
			setAmount(new BigDecimal(amount).add(BigDecimal.valueOf(tip)).doubleValue());

			ret = ret + new DecimalFormat("00000000000").format(amount * 100);

			if (getTip() > 0.0) {
				// The tip is sent in rounded cents and replaces any earlier ecrData; a tip of 1.5
				// gives TIP=150;.
				setEcrData("TIP=" + (int)Math.round(getTip() * 100) + ";");
			}

			if (3 != currency.length()) throw new Exception("Invalid length for currency field! Must be 3 chars.");
			ret = ret + currency;

			ret = ret + new DecimalFormat("00000000").format(terminal);

			ret = ret + String.format("%-20s", receiptNumber);

			ret = ret + String.format("%-39s", paymentReason);

			ret = ret + String.format("%-13s", transactionPlace);

			ret = ret + String.format("%-9s", authorizationNumber);

			ret = ret + txCode;

			ret = ret + String.format("%-8s", password);

			ret = ret + String.format("%-250s", ecrData);

			ret = ret + language;

			ret = ret + currency;

			ret = ret + "01";

			ret = ret + txoriginidentifier.getCode();

			ret = ret + String.format("%-50s", "");

			// The length counts the four prefix digits themselves, so a 600-char body gets the
			// prefix 0604.
			String size = new DecimalFormat("0000").format(ret.length() + 4);
			ret = size + ret;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	public TecsMessageType getMsgType() {
		return msgType;
	}

	public void setMsgType(TecsMessageType msgType) {
		this.msgType = msgType;
	}

	public TecsTxOriginIdentifier getTxOriginIdentifier() {
		return txoriginidentifier;
	}

	public void setTxOriginIdentifier(TecsTxOriginIdentifier txoriginidentifier) {
		this.txoriginidentifier = txoriginidentifier;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getTip() {
		return tip;
	}

	public void setTip(double tip) {
		this.tip = tip;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public long getTerminal() {
		return terminal;
	}

	public void setTerminal(long terminal) {
		this.terminal = terminal;
	}

	public String getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public String getPaymentReason() {
		return paymentReason;
	}

	public void setPaymentReason(String paymentReason) {
		this.paymentReason = paymentReason;
	}

	public String getTransactionPlace() {
		return transactionPlace;
	}

	public void setTransactionPlace(String transactionPlace) {
		this.transactionPlace = transactionPlace;
	}

	public String getAuthorizationNumber() {
		return authorizationNumber;
	}

	public void setAuthorizationNumber(String authorizationNumber) {
		this.authorizationNumber = authorizationNumber;
	}

	public String getEcrData() {
		return ecrData;
	}

	protected void setEcrData(String ecrData) {
		this.ecrData = ecrData;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * This needs to be set for messages of type CAPTURE or GRATUITY, CANCELLATION
	 * @return the originalTransactionId
	 */
	public String getOriginalTransactionId() {
		return originalTransactionId;
	}

	/**
	 * @param originalTransactionId the originalTransactionId to set
	 */
	public void setOriginalTransactionId(String originalTransactionId) {
		this.originalTransactionId = originalTransactionId;
	}

	
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	
}
