/*
 * Decodes one terminal reply into the fields of the shared Response type, reading most values at
 * fixed character offsets counted from the four-digit length prefix. Several blocks hold
 * semicolon-separated tokens that are matched by upper-cased prefix and split on '='. Some of
 * these tokens overwrite values read from fixed positions, so block order decides which value
 * wins. Any exception, such as a message too short for the next substring, ends parsing with a
 * logged error and keeps whatever was set so far. The protected overrides expose setters of
 * Response to this package, so TecsECR can add request data after parsing.
 */
package at.evronix.pos.ecr.tecs;

import at.evronix.helper.TecsEODHelper;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.ecr.zvt.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TecsResponse extends Response{

	/**
	 * Raw four-char message type code read from offsets 24 to 28, kept only as text.
	 */
	private String messageType;
	
	/**
	 * The transaction type starts as UNKNOWN and changes only on an L in the type field or a MOTO
	 * footer token.
	 */
	public TecsResponse(String message) {
		
		log.debug("Parsing TecsClient response");
		this.setTransactionType(TransactionType.UNKNOWN);
		try {
			this.setTransactionId(message.substring(4, 24));
			log.debug("TransactionId {" + this.getTransactionId() + "}");
			// message type
			this.setMessageType(message.substring(24, 28));
			log.debug("MessageType {" + this.getMessageType() + "}");

			// transaction datetime
			try {
				// A malformed date is printed and skipped, so the remaining fields are still
				// parsed.
				this.setTransactionDate(new SimpleDateFormat("yyyyMMddHHmmss").parse(message.substring(28, 42)));
				log.debug("TransactionDate {" + this.getTransactionDate() + "}");
			} catch (ParseException ex) {
				ex.printStackTrace();
			}

			// AuthCode
			String authCode = message.substring(42,51).trim();
			if (!"".equals(authCode)) {
				this.setAuthCode(authCode);
			}	
			log.debug("AuthCode {" + this.getAuthCode() + "}");

			// response code
			String rc = message.substring(51, 55);
			// ok is set true only for these four codes; any other code leaves it at the Response
			// default. The code itself is stored in every case.
			if ("0000".equals(rc) || "8018".equals(rc) || "8019".equals(rc) || "8020".equals(rc)) {
				this.setOk(true);
			}
			this.setResponseCode(rc);
			log.debug("ResponseCode {" + this.getResponseCode() + "}");
			this.setResponseText(message.substring(55, 135).trim());
			log.debug("ResponseText {" + this.getResponseText() + "}");
			String tmpTransactionType = message.substring(135, 137).trim();
			if (tmpTransactionType.equals("L")) {
				this.setTransactionType(TransactionType.PURCHASE);
			}	
			log.debug("TransactionType {" + this.getTransactionType() + " " + tmpTransactionType+"}");
			String cardData = message.substring(137, 177).trim();	
			// Card data is split on underscores. Without a second part, no expiry, PAN, masked
			// number or token is set.
			String[] sCardData=cardData.split("_"); 
			if (sCardData.length > 1) {
				if (sCardData[1].length() == 4) {
					// The two halves of a four-char second part are swapped around a slash, so
					// 2512 becomes 12/25.
					this.setExpiry(sCardData[1].substring(2)+"/"+sCardData[1].substring(0, 2));
					log.debug("Expire {" + this.getExpiry() + "}");	
				}
				this.setPAN(sCardData[0]);
				log.debug("PAN {" + this.getPAN() + "}");
				// The masked number keeps the last four chars of the first part, left-filled with
				// X to 16 chars, for example XXXXXXXXXXXX1234. A first part shorter than four
				// chars throws and ends the parse.
				this.setCardNumber(String.format("%1$16s", sCardData[0].substring(sCardData[0].length()-4)).replace(" ","X"));
				log.debug("Card {" + this.getCardNumber()+ "}");

				// The token is the whole trimmed card field, underscores included.
				if (cardData.startsWith("REF")) {
					try {
						this.setCardToken(cardData);	
						log.debug("Token {" + this.getCardToken()+ "}");
					} catch (Exception ex) {
						log.warn("Can't parse card token! " + ex.getMessage());
					}
				}				
			}

			String acquirer = message.substring(177, 217).trim();	
			// The first token is the acquirer and the second, when present, is the brand. An empty
			// field still yields one empty token, so the acquirer is set to empty.
			String[] sAcquierer = acquirer.split(";");
			if (sAcquierer.length > 0)
				this.setAcquirer(sAcquierer[0]);
			log.debug("Acquirer {" + this.getAcquirer()+ "}");
			if (sAcquierer.length > 1)
				this.setBrand(sAcquierer[1]);
			log.debug("Brand {" + this.getBrand()+ "}");
			this.setVu(message.substring(217, 232).trim().intern());
			log.debug("VU {" + this.getVu()+ "}");
			this.setOperator(message.substring(232, 244).trim());
			log.debug("Operator {" + this.getOperator()+ "}");
			this.setSerialNo(message.substring(244, 253).trim());
			log.debug("Serial {" + this.getSerialNo()+ "}");
			// The STAN is kept untrimmed, unlike the fields around it.
			this.setStan(message.substring(273, 279));
			log.debug("STAN {" + this.getStan()+ "}");
			this.setServiceCode(message.substring(285, 288).trim());
			log.debug("ServiceCode {" + this.getServiceCode()+ "}");

			String ecrData = message.substring(288, 538).trim();	
			log.debug("ECRData {" + ecrData+ "}");
			String[] sEcrData = ecrData.split(";");
			// Each token is handled by the first prefix that matches in this chain. Keys are
			// compared upper-cased, but values keep their case. A token without '=' makes
			// split(...)[1] throw; that error is logged and skipped without ending the loop.
			for (String data : sEcrData) {
				if (data.toUpperCase().startsWith("EOD=TOTAL")) {
					// Expected form is EOD=TOTAL:count:amount:count:amount. An amount of exactly 0
					// is taken as 0.0 without conversion.
					String[] cData = data.split(":");
					try {
						this.setTotalCountCredit(Integer.parseInt(cData[1]));
						this.setTotalAmountCredit(cData[2].equals("0")?0.0:Helper.bcdAmountToDouble(cData[2]));
						this.setTotalCountDebit(Integer.parseInt(cData[3]));
						this.setTotalAmountDebit(cData[4].equals("0")?0.0:Helper.bcdAmountToDouble(cData[4]));
					} catch (Exception ex) {
						log.debug("Can't parse EOD tx count or eod amount! " + ex);
					}
				} else
			
				if (data.toUpperCase().startsWith("TID")) {
					// A value made only of zeros keeps a single 0: 0000 gives 0, while 00012 gives
					// 12. TecsECR compares this value with its terminal number.
					try {
						// terminal id reported by the device, without leading zeros
						setHardwareTerminal(data.split("=")[1].replaceFirst("^0+(?!$)",""));
					} catch (Exception ex) {
						log.debug("Can't parse TID " + ex);
					}
				} else
				if (data.toUpperCase().startsWith("HOST")) {
					try {
						setHost(data.split("=")[1]);
					} catch (Exception ex) {
						log.debug("Can't parse HOST " + ex);
					}
				} else
				if (data.toUpperCase().startsWith("MEDIA")) {
					try {
						setNetworkMedia(data.split("=")[1]);
					} catch (Exception ex) {
						log.debug("Can't parse MEDIA " + ex);
					}
				} else
				if (data.toUpperCase().startsWith("NAT")) {
					try {
						setSwVersion(data.split("=")[1]);
					} catch (Exception ex) {
						log.debug("Can't parse NAT " + ex);
					}
				} else
				if (data.toUpperCase().startsWith("PKG")) {
					try {
						setPackageVersion(data.split("=")[1]);
					} catch (Exception ex) {
						log.debug("Can't parse PKG " + ex);
					}
				} else
				if (data.toUpperCase().startsWith("SPHS")) {
					try {
						setFirmwareVersion(data.split("=")[1]);
					} catch (Exception ex) {
						log.debug("Can't parse SPHS " + ex);
					}
				} else
				if (data.toUpperCase().startsWith("TOTAL")) {
					try {
						// A TOTAL token overrides the amount, so TecsECR falls back to the request
						// amount only when this token is absent or gives zero.
						this.setAmount(Helper.bcdAmountToDouble(data.split("=")[1]));
					} catch (Exception ex) {
						log.debug("Can't parse AMOUNT " + ex);
					}
				}
				else
				if (data.toUpperCase().startsWith("TIP")) {
					try {
						this.setTipAmount(Helper.bcdAmountToDouble(data.split("=")[1]));
					} catch (Exception ex) {
						log.debug("Can't parse TIP " + ex);
					}
				}
			}
			// For brand ELV, when ecrData mentions both BLZ and KTO, the card number is rebuilt
			// from the text after each token's first '='. For example, BLZ=12345;KTO=678 gives
			// 12345D678. A later matching token overwrites an earlier one.
			if (this.getBrand()!=""&&this.getBrand().toUpperCase().equals("ELV")) //ELV exchange part from data to cardnumber
			{
				String blz ="";
				String kto = "";
				if ((ecrData!=""&&ecrData.toUpperCase().contains("BLZ"))&&(ecrData!=""&&ecrData.toUpperCase().contains("KTO")))
				{
					String[] lsEcrData = ecrData.split(";");
					for (String data : lsEcrData)
					{
						if (data.toUpperCase().contains("BLZ"))
						{
							blz = data.substring(data.indexOf('=')+1);
						}
						if (data.toUpperCase().contains("KTO"))
						{
							kto = data.substring(data.indexOf('=')+1);

						}
					}
					this.setCardNumber(String.format("%1$sD%2$s", blz,kto));
				}
			}
			String exchangeRate = message.substring(538, 558).trim();
			log.debug("ExchangeRate {" + exchangeRate + "}");
			String transactionAmount = message.substring(558, 578).trim();
			log.debug("TransactionAmount {" + transactionAmount + "}");
			String mcpAmount = message.substring(578, 598).trim();
			log.debug("BalanceAmount {" + mcpAmount + "}");
			String dccMerchantName = message.substring(598, 623).trim();
			log.debug("MerchantName {" + dccMerchantName + "}");
			String dccMerchantAddress = message.substring(623, 673).trim();
			log.debug("MerchantAddress {" + dccMerchantAddress + "}");
			String dccReceiptHeader = message.substring(673, 773).trim();
			log.debug("ReceiptHeader {" + dccReceiptHeader + "}");
			
			// The receipt header block carries network settings as IP, SM, GW and MAC tokens.
			String[] dccHeaderArray = dccReceiptHeader.split(";");
			for (String data : dccHeaderArray) {
				if (data.toUpperCase().startsWith("IP")) {
					try {
						this.setTerminalIpAddress(data.split("=")[1]);
					} catch (Exception ex) {
						log.debug("Can't parse IP " + ex);
					}
				} else if (data.toUpperCase().startsWith("SM")) {
					try {
						this.setTerminalSubnetMask(data.split("=")[1]);
					} catch (Exception ex) {
						log.debug("Can't parse SM " + ex);
					}					
				} else if (data.toUpperCase().startsWith("GW")) {
					try {
						this.setTerminalGateway(data.split("=")[1]);
					} catch (Exception ex) {
						log.debug("Can't parse GW " + ex);
					}					
				} else if (data.toUpperCase().startsWith("MAC")) {
					try {
						this.setMacAddress(data.split("=")[1]);
					} catch (Exception ex) {
						log.debug("Can't parse MAC " + ex);
					}					
				}
			}
			String receiptFooter = message.substring(773, 873).trim();
			log.debug("ReceiptFooter {" + receiptFooter + "}");
			
			String[] footerArray = receiptFooter.split(";");
			// Defaults before the footer tokens are: not contactless, no signature, NO CVM. Tokens
			// are applied in order, so a later CVM token replaces an earlier one.
			this.setContactless(false);
			this.setSignature(false);
			this.setCVM("NO CVM");
			for (String data : footerArray) {
				if (data.toUpperCase().startsWith("AID")) {
					// Skips the three-letter key and one separator char.
					this.setApplicationIdentifier(data.substring(4).trim());
				}
				if (data.toUpperCase().startsWith("AC:")) {
					this.setActionCode(data.substring(3).trim());
				}
				if (data.toUpperCase().startsWith("PIN")) {
					this.setSignature(false);
					this.setCVM("PIN");
				}
				if (data.toUpperCase().startsWith("SIGNATURE")) {
					this.setSignature(true);
					this.setCVM("SIGNATURE");
				}
				if (data.toUpperCase().startsWith("NO CVM")) {
					this.setSignature(false);
					this.setCVM("NO CVM");
				}
				// A contactless token also clears the signature flag.
				if (data.toUpperCase().startsWith("CTLS")) {
					this.setContactless(true);
					this.setSignature(false);
					if(this.getCVM().toUpperCase()=="SIGNATURE")
						this.setCVM("NO CVM");
				}
				if (data.toUpperCase().startsWith("MOTO")) {
					this.setTransactionType(TransactionType.MOTO);
				}
			}
			// A CTLS mark anywhere in ecrData also sets contactless, applied after the footer has
			// been read.
			if (ecrData.toUpperCase().contains("CTLS")) {
				this.setContactless(true);
				this.setSignature(false);
			}
			log.debug("CTLS {" + this.isContactless() + "}");
			log.debug("SIGNATURE {" + this.isSignature() + "}");
			log.debug("CVM {" + this.getCVM() + "}");

			String bonusPoints = message.substring(873, 973).trim();
			log.debug("BonusPoints {" + bonusPoints + "}");
			String[] bonusPointArray = bonusPoints.split(";");
			// An SN token here replaces the serial number read from the fixed field.
			for (String data : bonusPointArray) {
				if (data.toUpperCase().startsWith("SN")) {
					try {
						this.setSerialNo(data.split("=")[1]);
					} catch (Exception ex) {
						log.debug("Can't parse SN " + ex);
					}
				} else
				if (data.toUpperCase().startsWith("SDK")) {
					try {
						this.setSdkVersion(data.split("=")[1]);
					} catch (Exception ex) {
						log.debug("Can't parse SDK " + ex);
					}					
				}
			}
			
			String exchangeFee = message.substring(973, 993).trim();
			log.debug("ExchangeFee {" + exchangeFee + "}");
			// The length prefix, not the actual string length, decides whether the extended data
			// after the fixed part is read.
			int totalLength = Integer.parseInt(message.substring(0, 4).trim());
			if (totalLength > 993) {
				log.debug("Get extended length {" + totalLength + "}");
				// Only one tagged section is recognised, chosen by the tag at its start. The fixed
				// substring offsets skip the tag and one separator char, for example 11 for
				// RECON_DATA. Receipts are only logged.
				String extendedData = message.substring(997).trim();
				if (extendedData.startsWith("RECON_DATA")) {
					String parsedData = extendedData.substring(11);
					setReconciliationData(parsedData);
					log.debug("ReconData {" + parsedData + "}");
				} else
				if (extendedData.startsWith("MERCHANT_RECEIPT")) {
					String parsedData = extendedData.substring(17);
					log.debug("MerchantReceipt {" + parsedData + "}");
				} else
				if (extendedData.startsWith("CUSTOMER_RECEIPT")) {
					String parsedData = extendedData.substring(17);
					log.debug("CustomerReceipt {" + parsedData + "}");
				} else
				if (extendedData.startsWith("EOD_DATA")) {
					// HTML-escaped quotes are restored before the JSON text is passed to the EOD
					// helper.
					String parsedData = extendedData.replace("&quot;", "\"").substring(9);
					log.debug("EOD_DATA  {" + parsedData + "}");
					setEodDetails(TecsEODHelper.parseDetailedTecsEODJson(parsedData));
				}
			}
		} catch (Exception ex) {
			log.error(ex.getMessage() + " " + ex);
		}
		
		// When parsing left the response code empty, a generic failure code and text are set so
		// callers see a failure.
		if (this.getResponseCode().isEmpty()) {
			this.setResponseCode("9999");
			this.setResponseText("Error during parse response message");
		}
	}
	
	/**
	 * These overrides only call super. Declaring them in this package makes the protected setters
	 * reachable from TecsECR, which shares the package.
	 */
	@Override
	protected void setClientId(String clientId) {
		super.setClientId(clientId);
	}

	@Override
	protected void setAmount(double amount) {
		super.setAmount(amount);
	}

	@Override
	protected void setReference(String reference) {
		super.setReference(reference);
	}

	@Override
	protected void setTerminal(String terminal) {
		super.setTerminal(terminal);
	}

	@Override
	protected void setCurrency(String currency) {
		super.setCurrency(currency);
	}

	protected String getMessageType() {
		return messageType;
	}

	private void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	@Override
	public void setLanguage(String language) {
		super.setLanguage(language);
	}

	@Override
	protected void setTransactionType(TransactionType transactionType) {
		super.setTransactionType(transactionType);
	}

	@Override
	protected boolean isDiagnosisReturnsDifferentTID() {
		return super.isDiagnosisReturnsDifferentTID();
	}

	@Override
	protected void setDiagnosisReturnsDifferentTID(boolean diagnosisReturnsDifferentTID) {
		super.setDiagnosisReturnsDifferentTID(diagnosisReturnsDifferentTID);
	}

	/**
	 * Reports the terminal id taken from the TID token in ecrData.
	 */
	@Override
	protected String getHardwareTerminalID() {
		return getHardwareTerminal();
	}

}
