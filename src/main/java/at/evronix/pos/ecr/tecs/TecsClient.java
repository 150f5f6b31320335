package at.evronix.pos.ecr.tecs;

import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.http.HttpURLConnection;

public class TecsClient extends ECRBase{
    public TecsClient() {
        checkTid(this.tid);
        checkPassword(this.password);
        final String maskedPassword = StringHelper.maskString( this.password, 0, 5, '*' );
        final String v = getImplementationVersion();
        log.debug("Initializing TecsClient V" + (v == null ? "?" : v));
        log.debug("TID: "+this.tid+", Password: "+maskedPassword+", Host: "+this.host+", Port: "+this.port+", Timeout: "+this.timeout+", SSL: "+this.sslflag+", Language: "+this.language);
    }
    public TecsClient(String tid, String password) {
        super( tid, password );
        checkTid(this.tid);
        checkPassword(this.password);
        final String maskedPassword = StringHelper.maskString( this.password, 0, 5, '*' );
        final String v = getImplementationVersion();
        log.debug("Initializing TecsClient V" + (v == null ? "?" : v));
        log.debug("TID: "+this.tid+", Password: "+maskedPassword+", Host: "+this.host+", Port: "+this.port+", Timeout: "+this.timeout+", SSL: "+this.sslflag+", Language: "+this.language);
    }
    public TecsClient(String tid, String password, String ip_addr, int port, int timeout, boolean sslFlag) {
        super( tid, password, ip_addr, port, timeout, sslFlag );
        checkTid(this.tid);
        checkPassword(this.password);
        final String maskedPassword = StringHelper.maskString( this.password, 0, 5, '*' );
        final String v = getImplementationVersion();
        log.debug("Initializing TecsClient V" + (v == null ? "?" : v));
        log.debug("TID: "+this.tid+", Password: "+maskedPassword+", Host: "+this.host+", Port: "+this.port+", Timeout: "+this.timeout+", SSL: "+this.sslflag+", Language: "+this.language);
    }
    public TecsClient(String tid, String password, String ip_addr, int port, int timeout, boolean sslFlag, String language) {
        super( tid, password, ip_addr, port, timeout, sslFlag, language );
        checkTid(this.tid);
        checkPassword(this.password);
        final String maskedPassword = StringHelper.maskString( this.password, 0, 5, '*' );
        final String v = getImplementationVersion();
        log.debug("Initializing TecsClient V" + (v == null ? "?" : v));
        log.debug("TID: "+this.tid+", Password: "+maskedPassword+", Host: "+this.host+", Port: "+this.port+", Timeout: "+this.timeout+", SSL: "+this.sslflag+", Language: "+this.language);
    }
    public TecsClient(String tid, String password, String ip_addr, int port, int timeout, boolean sslFlag, String language, String currency) {
        super( tid, password, ip_addr, port, timeout, sslFlag, language, currency );
        checkTid(this.tid);
        checkPassword(this.password);
        final String maskedPassword = StringHelper.maskString( this.password, 0, 5, '*' );
        final String v = getImplementationVersion();
        log.debug("Initializing TecsClient V" + (v == null ? "?" : v));
        log.debug("TID: "+this.tid+", Password: "+maskedPassword+", Host: "+this.host+", Port: "+this.port+", Timeout: "+this.timeout+", SSL: "+this.sslflag+", Language: "+this.language);
    }
    public TecsClient(String tid, String password, String ip_addr, int port, int timeout, boolean sslFlag, String language, String currency, String[] merchantHeader) {
        super( tid, password, ip_addr, port, timeout, sslFlag, language, currency );
        Response.setMerchantHeader(merchantHeader);
        String header = "{";
        if (merchantHeader != null) {
            for (final String element : merchantHeader) {
                header += element + ",";
            }
            header += "}";
        }
        checkTid(this.tid);
        checkPassword(this.password);
        final String maskedPassword = StringHelper.maskString( this.password, 0, 5, '*' );
        final String v = getImplementationVersion();
        log.debug("Initializing TecsClient V" + (v == null ? "?" : v));
        log.debug("TID: "+this.tid+", Password: "+maskedPassword+", Host: "+this.host+", Port: "+this.port+", Timeout: "+this.timeout+", SSL: "+this.sslflag+", Language: "+this.language+", MerchantHeader: "+header);
    }
    private TecsECR lastPurchase;
    
    /*
     * capture request
     */
	@Override
	public Response capture(String currency, double amount, String transactionId, String originalTransactionId,
			int clientId )
					throws ECRException, ECRCommunicationException {
		log.debug("Entering capture (currency: {"+currency+"}, amount: {"+amount+"}, txId: {"+transactionId+"}, originalTxId: {"+originalTransactionId+"}, client: {"+clientId+"})");
		
		Response response = new Response();

		try {

			TecsECR request = new TecsECR();
			request.setTransactionId(transactionId);
			request.setMsgType(TecsMessageType.CAPTURE);

			try {
				request.setTerminal(Long.valueOf(this.tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			request.setPassword(this.password);
			request.setPaymentReason("");
			request.setOriginalTransactionId(originalTransactionId);
			request.setCurrency(currency);
			request.setTxOriginIdentifier(TecsTxOriginIdentifier.CAPTURE);
			request.setAmount(amount);
			request.setSrcid(String.valueOf(clientId));
			request.setLanguage(this.language);
			response = sendToTecs(request);
			((TecsResponse) response).setTransactionType(TransactionType.CAPTURE);
			if (response.isOk())
				log.info("Capture of " + amount + " successfully completed with TransactionID " + response.getTransactionId() + ".");
			else
				log.info("Capture with TransactionID " + response.getTransactionId() + " not successful.");
		} catch (ECRCommunicationException ce) {
			throw ce;
		} catch (Exception e) {
			log.error("Capture failed: " + e.getMessage());
			throw new ECRException(e);
		}

		log.debug("Leaving Capture with OK " + response.isOk());
		this.transactionId = response.getTransactionId();
		return response;
	}
    
	/** Start a new purchase. 
	 * 
	 * @param transactionId Transaction-Id
	 * @param currency 3 characters for Euro: EUR
	 * @param amount Price of purchase
	 * @param tip Amount of tip
	 * @param reference Reference for purchase, or ""
	 * @param clientId ID-of-client or 0
	 * @param moto true if purchase is a Mail-In-Telephone-Order, else false
	 * @return Tecs-Response
	 */
	@Override
	public Response purchase( String transactionId, String currency, double amount, double tip, String reference,
			int clientId, boolean moto )
            throws ECRException, ECRCommunicationException {
	    return this.purchase( transactionId, currency, amount, tip, reference, clientId, moto, null );
	}
	
	/** Start a new purchase. 
     * 
     * @param transactionId Transaction-Id
     * @param currency 3 characters for Euro: EUR
     * @param amount Price of purchase
     * @param tip Amount of tip
     * @param reference Reference for purchase, or ""
     * @param clientId ID-of-client or 0
     * @param moto true if purchase is a Mail-In-Telephone-Order, else false
     * @param cardToken card token sent as card number, or null
     * @return Tecs-Response
     */
    public Response purchase( String transactionId, String currency, double amount, double tip, String reference,
            int clientId, boolean moto, String cardToken )
            throws ECRException, ECRCommunicationException {
        log.debug("Entering purchase(txId: {"+transactionId+"}, currency: {"+currency+"}, amount: {"+amount+"}, tip: {"+tip+"}, Reference: {"+reference+"}, Client: {"+clientId+"}, CardToken: {"+StringHelper.maskString(cardToken, 0, Integer.MAX_VALUE, '*')+"})");

        if (!StringHelper.checkReference(reference)){
            log.error("reference: "+reference+" A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
            throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
        }
        Response response = new Response();
        TecsECR request = new TecsECR();

        try {
        	//different purchase message type with tip amount or without
        	if(tip > 0) {
        		request.setMsgType(TecsMessageType.PURCHASE_WITH_TIP);
        	}else {
                request.setMsgType(TecsMessageType.PURCHASE);
        	}
            
            request.setTransactionId(transactionId);
            try {
            	request.setTerminal(Long.valueOf(this.tid));
            } catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
            request.setSrcid(String.valueOf(clientId));
            request.setPassword(this.password);
            request.setReceiptNumber(reference);
            request.setPaymentReason("");
            request.setCurrency(currency);
            request.setCardNumber( cardToken );

            if (moto) {
                request.setTxOriginIdentifier(TecsTxOriginIdentifier.MOTO);
            }

            request.setAmount( Math.abs(amount) );
            request.setTip( Math.abs(tip) );
            request.setLanguage(this.language);
            this.lastPurchase = request;
            response = sendToTecs(request);
            if (response.getTransactionType() == TransactionType.UNKNOWN)
            	((TecsResponse) response).setTransactionType(TransactionType.PURCHASE);
            
            if (response.isOk())
            	log.info("Purchase of "+currency+" "+response.getAmount()+" (incl. EUR "+response.getTipAmount()+" TIP"+((tip == 0 && response.getTipAmount() > 0)?" overridden by ecr":"")+") successfully completed with TransactionID "+response.getTransactionId()+".");
            else
            	log.info("Purchase of "+currency+" "+response.getAmount()+" (incl. EUR "+response.getTipAmount()+" TIP"+((tip == 0 && response.getTipAmount() > 0)?" overridden by ecr":"")+") with TransactionID "+response.getTransactionId()+" not successful. ("+response.getResponseCode()+") "+response.getResponseText()+".");
        } catch (ECRCommunicationException ce){
        	throw ce;
        } catch (Exception e) {
        	log.error( "Error in Purchase: " + e.getMessage() );
            throw new ECRException(e);
        }

        this.transactionId = response.getTransactionId();
        log.debug( "Leaving Purchase with OK "+response.isOk() );
        return response;
    }

    /** Cancel/Void transaction by the ECR-ID of the (original) transaction.
     * @param currency 3 characters for Euro: EUR
     * @param amount Price of purchase
     * @param transactionId ECR-ID of this transaction (unique).
     * @param originalTransactionId ECR-ID of Transacion to cancel-
     * @param clientId ID-of-client or 0
     * @return Tecs-Response
     */
	@Override
	public Response cancel(String currency, double amount, String transactionId, String originalTransactionId,
			int clientId )
            throws ECRException, ECRCommunicationException {
		log.debug("Entering cancel(currency: {"+currency+"}, amount: {"+amount+"}, txId: {"+transactionId+"}, originalTxId: {"+originalTransactionId+"}, client: {"+clientId+"}");
        Response response = new Response();

        try {
            TecsECR request = new TecsECR();
            request.setTransactionId( transactionId );
            request.setMsgType(TecsMessageType.CANCELLATION);
            try {
            	request.setTerminal(Long.valueOf(this.tid));
            } catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
            request.setPassword(this.password);
            request.setSrcid(String.valueOf(clientId));
            request.setOriginalTransactionId( originalTransactionId );
            request.setTxOriginIdentifier(TecsTxOriginIdentifier.FACE2FACE);
            request.setCurrency(currency);
            request.setAmount(amount);
            request.setLanguage(this.language);

            response = sendToTecs(request);
            response.setLanguage(this.language);
            ((TecsResponse) response).setTransactionType(TransactionType.CANCEL);
            response.setSignature(false);
            if (response.isOk())
            	log.info("Cancel of "+currency+" "+amount+" successfully completed with TransactionID "+response.getTransactionId()+".");
            else
            	log.info("Cancel of "+currency+" "+amount+" with TransactionID "+response.getTransactionId()+" not successful.");
        } catch (ECRCommunicationException ce) {
        	throw ce;
        } catch (Exception e) {
            throw new ECRException(e);
        }

        this.transactionId = response.getTransactionId();
        log.debug("Leaving cancel with OK "+response.isOk());
        return response;
    }

    /** Refund (credit note) referring to the ECR-ID of the original transaction.
     * @param transactionId ECR-ID of this transaction (unique).
     * @param originalTransactionId ECR-ID of the original transaction
     * @param currency 3 characters for Euro: EUR
     * @param amount Amount to refund
     * @param reference Reference for the refund, or ""
     * @param clientId ID-of-client or 0
     * @return Tecs-Response
     */
	@Override
	public Response refund(String transactionId, String originalTransactionId, String currency, double amount,
			String reference, int clientId )
            throws ECRException, ECRCommunicationException {
	    return this.refund( transactionId, originalTransactionId, currency, amount, reference, clientId, null );
	}

    /** Refund (credit note) referring to the ECR-ID of the original transaction.
     * @param transactionId ECR-ID of this transaction (unique).
     * @param originalTransactionId ECR-ID of the original transaction
     * @param currency 3 characters for Euro: EUR
     * @param amount Amount to refund
     * @param reference Reference for the refund, or ""
     * @param clientId ID-of-client or 0
     * @param cardToken card token sent as card number, or null
     * @return Tecs-Response
     */
	public Response refund(String transactionId, String originalTransactionId, String currency, double amount,
			String reference, int clientId, String cardToken )
            throws ECRException, ECRCommunicationException {
		log.debug("Entering refund(txId: {"+transactionId+"}, originalTxId: {"+originalTransactionId+"}, currency: {"+currency+"}, amount: {"+amount+"}, reference: {"+reference+"}, client: {"+clientId+"}, cardToken: {"+StringHelper.maskString(cardToken, 0, Integer.MAX_VALUE, '*')+"})");
		if (!StringHelper.checkReference(reference)){
			log.error("reference: "+reference+" A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
			throw new ECRException ("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\\\/=?:,;{[]}~<>|");
		}

		Response response = new Response();

        try {
            TecsECR request = new TecsECR();
            request.setMsgType(TecsMessageType.CREDIT_NOTE);
            try {
            	request.setTerminal(Long.valueOf(this.tid));
            } catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
            request.setPassword(this.password);
            request.setTransactionId(transactionId);
            request.setOriginalTransactionId(originalTransactionId);
            request.setCurrency(currency);
            request.setAmount(amount);
            request.setCardNumber( cardToken );
            request.setReceiptNumber(reference);
            request.setSrcid(String.valueOf(clientId));
            request.setLanguage(this.language);
            response = sendToTecs(request);
            ((TecsResponse) response).setTransactionType(TransactionType.REFUND);
            response.setLanguage(this.language);
          
            if (response.isOk())
            	log.info("Refund of "+amount+" successfully completed with TransactionID "+response.getTransactionId()+".");
            else
            	log.info("Refund with TransactionID "+response.getTransactionId()+" not successful.");
        } catch (ECRCommunicationException ce) {
            throw ce;
        } catch (Exception e) {
            throw new ECRException(e);
        }

        this.transactionId = response.getTransactionId();
        log.debug("Leaving refund with OK "+response.isOk());
        return response;
    }
	/** Send and receive data from tecs.
	 * @param ec Data to send
	 * @return Result of request
	 * @throws Exception
	 */
	private Response sendToTecs (TecsECR ec) throws Exception {
		TecsResponse response = null;
		String message = null;
		log.debug("Generate TECS-ECR Message");
		message = ec.generate();

		Socket client = null;

		InputStream inFromTerminal = null;
		OutputStream outToTerminal = null;

		try {
			log.debug("Sending Message to host");

			if (this.sslflag) {
				log.debug("Open SSL connection to " + this.host + ":" + this.port);
				SSLSocketFactory sslFactory = getSSLSocketFactory();
				String proxyHost = System.getProperty("https.proxyHost");
                String proxyPort = System.getProperty("https.proxyPort");
                Socket tunnel = null;
                if (proxyHost != null && proxyPort != null){
                    log.debug("Using Proxy: " + proxyHost + ":" + proxyPort);
                    tunnel = new Socket(proxyHost, Integer.parseInt(proxyPort));
                    doTunnelHandshake(tunnel, this.host, this.port);
                    client = sslFactory.createSocket(tunnel, this.host, this.port, true);
                } else {
                    client = sslFactory.createSocket(this.host, this.port);
                }
			} else {
				log.debug("Open Connection to " + this.host + ":" + this.port);
				client = new Socket(this.host, this.port);
			}

			if (client.isConnected()) {
				log.debug("Host connected.");
				client.setSoTimeout(this.timeout);
				// the password and a card token are masked, as in the other log lines
				String logged = message;
				for (String secret : new String[] { ec.getPassword(), ec.getCardNumber() })
					if (!StringHelper.isNullOrEmpty(secret)) logged = logged.replace(secret, StringHelper.maskString(secret, 0, secret.length(), '*'));
				log.debug("[SEND >>] " +logged);
				inFromTerminal = client.getInputStream();
				outToTerminal = client.getOutputStream();
				outToTerminal.write(message.getBytes());
				outToTerminal.flush();
				
				String tecsresponse = receiveResponse(client.getReceiveBufferSize(), inFromTerminal);

				log.debug("Parsing Response and convert to TecsResponse");
                response = (TecsResponse) ec.getResponse(tecsresponse);
                try {
                    String second = getSecondMessage(tecsresponse);
                    if (second.length() > 0) {
                    	log.debug("Parsing Response (2nd message within response)");
                    	response = (TecsResponse) ec.getResponse(second);
                    }
                } catch (Exception e) {
                	log.error("Can't parse 2nd message! " + e.getMessage());
                }

                // keep reading until a final message type has been received
                while (true) {
                    if (tecsresponse == null || tecsresponse.trim().isEmpty()
                            || TecsMessageType.TRANSACTION_RESPONSE.getCode().equals(response.getMessageType())
                            || TecsMessageType.TERMINAL_STATUS.getCode().equals(response.getMessageType())
                            || TecsMessageType.CONNECTION_STATUS.getCode().equals(response.getMessageType())
                            || TecsMessageType.RECONCILIATION.getCode().equals(response.getMessageType())) {
                        break;
                    }

                    tecsresponse = receiveResponse(client.getReceiveBufferSize(), inFromTerminal);
                    log.debug("Parsing Response and convert to TecsResponse");
                    response = (TecsResponse) ec.getResponse(tecsresponse);
                    try {
	                    String second = getSecondMessage(tecsresponse);
	                    if (second.length() > 0) {
	                    	log.debug("Parsing Response (2nd message within response)");
	                    	response = (TecsResponse) ec.getResponse(second);
	                    }
                    } catch (Exception e) {
                    	log.error("Can't parse 2nd message! " + e.getMessage());
                    }
                }
                outToTerminal.close();
                inFromTerminal.close();
			}
		} catch (ConnectException ce) {
			log.debug("Can't connect to host.");
			throw ce;
		} catch (SocketTimeoutException se) {
			log.warn("Timeout is set to " + this.timeout + ". Probably too low! Need cleanup of transactions.");
			throw new ECRCommunicationException(se);
		} catch (SocketException se) {
			log.warn("Socket Exception. Need transaction cleanup. " + se.getMessage());
			se.printStackTrace();
			throw new ECRCommunicationException(se);
		} catch (IOException ie) { // Connection problems.... need cleanup
			log.warn("Connection lost. Need cleanup of transactions.");
			ie.printStackTrace();
			throw new ECRCommunicationException(ie);
        } finally {

			try {
				log.debug("Closing client socket.");
				client.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return response;
	}
	
	private String receiveResponse(int rcvBuffSize,InputStream stream) throws IOException{
		byte[] recvByteBuffer = new byte[rcvBuffSize];
		// a reply may come in several segments: read until it has the length of its 4-digit prefix
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		String tecsresponse = "";
		int count;
		while ((tecsresponse.length() < 4 || (tecsresponse.substring(0, 4).matches("\\d{4}") && tecsresponse.length() < Integer.parseInt(tecsresponse.substring(0, 4))))
				&& (count = stream.read(recvByteBuffer, 0, rcvBuffSize)) > 0) {
			received.write(recvByteBuffer, 0, count);
			tecsresponse = new String(received.toByteArray(),"UTF-8");
			tecsresponse = tecsresponse.replace("\u0000", "");
		}
		log.debug("[RECV <<] " +tecsresponse);
		return tecsresponse;
	}
	private String getSecondMessage (String tecsresponse) {
        String second = "";
        int firstMsgLen;
        if (tecsresponse != null && !tecsresponse.trim().isEmpty()) {
            firstMsgLen = Integer.parseInt(tecsresponse.substring(0,4));
            if (tecsresponse.length() > firstMsgLen) {
            	log.debug("get 2nd message within response");
            	second = tecsresponse.substring(firstMsgLen);
                int secondMsgLen = Integer.parseInt(second.substring(0,4));
                if (second.length() < secondMsgLen) {
                    throw new IllegalArgumentException( "Response not plausible: "+ second );
                }
            }
        }
        return second;
    }

	/** Connect to tecs using proxy, if https daemon has properties https.proxyHost and https.proxyPort.
	 * @param tunnel proxy socket
	 * @param host host address
	 * @param port port number
	 * @throws IOException if the proxy does not accept the tunnel
	 */
	private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
		OutputStream out = tunnel.getOutputStream();
		String msg = "CONNECT " + this.host + ":" + this.port
			+ " HTTP/1.0\n"
			+ "User-Agent: "
			+ HttpURLConnection.userAgent
			+ "\r\n\r\n";
		byte b[];
		try {
			/* We really do want ASCII7 -- the http protocol doesn't change
			 * with locale.
			 */
			b = msg.getBytes("ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			/* If ASCII7 isn't there, fall back to the default charset
			 */
			b = msg.getBytes();
		}
		out.write(b);
		out.flush();
	    
		/* We need to store the reply so we can create a detailed
		 * error message to the user.
		 */
		byte reply[] = new byte[200];
		int replyLen = 0;
		int newlinesSeen = 0;
		boolean headerDone = false;     /* Done on first newline */

		InputStream in = tunnel.getInputStream();
	    
		while (newlinesSeen < 2) {
		    int i = in.read();
		    if (i < 0) {
			throw new IOException("Unexpected EOF from proxy");
		    }
		    if (i == '\n') {
			headerDone = true;
			++newlinesSeen;
		    } else if (i != '\r') {
			newlinesSeen = 0;
			if (!headerDone && replyLen < reply.length) {
			    reply[replyLen++] = (byte) i;
			}
		    }
		}
	    
		/* Converting the byte array to a string is slightly wasteful
		 * in the case where the connection was successful, but it's
		 * insignificant compared to the network overhead.
		 */
		String replyStr;
		try {
			replyStr = new String(reply, 0, replyLen, "ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			replyStr = new String(reply, 0, replyLen);
		}

		/* Accept a 200 status line for HTTP/1.0 as well as HTTP/1.1 */
		if (!replyStr.startsWith("HTTP/1.0 200") && !replyStr.startsWith("HTTP/1.1 200")) {
			throw new IOException ("Unable to tunnel through "
								+ host + ":" + port
								+ ".  Proxy returns \"" 
								+ replyStr + "\"");
		}
	}
	
	/** Authorizes a given amount on the card.
     * Use the capture function to settle this transaction. Use
     * the preauthCancel function to cancel the authorization.
     * @param transactionId System-Id
     * @param currency 3 characters for Euro: EUR
     * @param amount Amount to authorize
     * @param reference Reference for the authorization, or ""
     * @param clientId ID-of-client or 0
     * @return The parsed response from tecs.
     * @throws ECRCommunicationException on connection problems
     * @throws ECRException on other errors
     */
	@Override
	public Response preauth(String transactionId, String currency, double amount, String reference, int clientId)
			throws ECRCommunicationException, ECRException {
	    return this.preauth(transactionId, currency, amount, reference, clientId, null );
	}
	
	/** Authorizes a given amount on the card.
     * Use the capture function to settle this transaction. Use
     * the preauthCancel function to cancel the authorization.
     * @param transactionId System-Id
     * @param currency 3 characters for Euro: EUR
     * @param amount Amount to authorize
     * @param reference Reference for the authorization, or ""
     * @param clientId ID-of-client or 0
     * @param cardToken card token sent as card number, or null
     * @return The parsed response from tecs.
     * @throws ECRCommunicationException on connection problems
     * @throws ECRException on other errors
     */
	public Response preauth(String transactionId, String currency, double amount, String reference, int clientId,
			String cardToken) throws ECRCommunicationException, ECRException {
		log.debug("Entering preauth (txId: {"+transactionId+"}, currency: {"+currency+"}, amount: {"+amount+"}, reference: {"+reference+"}, Client: {"+clientId+"}, CardToken: {"+StringHelper.maskString(cardToken, 0, Integer.MAX_VALUE, '*')+"})");

		if (!StringHelper.checkReference(reference)) {
			log.error("reference: " + reference
					+ " A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
			throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\\\/=?:,;{[]}~<>|");
		}

		Response response = new Response();

        try {
            TecsECR request = new TecsECR();
            request.setTransactionId(transactionId);
            request.setMsgType(TecsMessageType.PURCHASE);
            try {
            	request.setTerminal(Long.valueOf(this.tid));
            }catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
            request.setPassword(this.password);
            request.setReceiptNumber(reference);
            request.setPaymentReason("");
            request.setCurrency(currency);
            request.setTxOriginIdentifier(TecsTxOriginIdentifier.PRE_AUTHORIZATION);
            request.setAmount(amount);
            request.setCardNumber( cardToken );
            request.setSrcid(String.valueOf(clientId));
            request.setLanguage(this.language);

            response = sendToTecs(request);
            ((TecsResponse) response).setTransactionType(TransactionType.PREAUTH);
            response.setLanguage(this.language);
            
            if (response.isOk())
            	log.info("PreAuthorization of "+amount+" successfully completed with TransactionID "+response.getTransactionId()+".");
            else
            	log.info("PreAuthorization with TransactionID "+response.getTransactionId()+" not successful.");
        } catch (ECRCommunicationException ce) {
        	throw ce;
        } catch (Exception e) {
        	log.error("PreAuthorization failed: " + e.getMessage());
            throw new ECRException(e);
        }

        this.transactionId = response.getTransactionId();
        log.debug("Leaving PreAuthorization with OK "+response.isOk());
        return response;
	}
	/** Cancels a preauthorization. This is the same as cancel, but the transactiontype is set to PREAUTH_CANCEL.
     * @param currency 3 characters for Euro: EUR
     * @param amount Price of purchase
     * @param transactionId ECR-ID of this transaction
     * @param originalTransactionId Id of Transacion to cancel-
     * @param clientId ID-of-client or 0
     * @return The parsed response from tecs.
     */
	@Override
	public Response preauthCancel(String currency, double amount, String transactionId, String originalTransactionId,
			int clientId ) throws ECRException, ECRCommunicationException {
		Response response = cancel( currency, amount, transactionId, originalTransactionId, clientId );
		((TecsResponse) response).setTransactionType(TransactionType.PREAUTH_CANCEL);
		response.setLanguage(this.language);
        return response;
	}
	
	/** issues a status-request at the tecs
	 * @return The parsed response from tecs.
	 * @throws ECRException on errors other than communication problems
	 * @throws ECRCommunicationException on connection problems
	 */
	@Override
	public Response status() throws ECRException, ECRCommunicationException {
	    log.debug("Entering status()");
		Response response = new Response();

        try {
            TecsECR request = new TecsECR();
            request.setMsgType(TecsMessageType.TERMINAL_STATUS);
            try {
            	request.setTerminal(Long.valueOf(this.tid));
            } catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
            request.setPassword(this.password);
            request.setCurrency(this.currency);
            request.setLanguage(this.language);

            response = sendToTecs(request);
            ((TecsResponse) response).setTransactionType(TransactionType.STATUS);
            response.setLanguage(this.language);
            
            if (response.isOk())
            	log.info("Status successfully completed with TransactionID "+response.getTransactionId()+".");
            else
            	log.info("Status not successful.");
        } catch (ECRCommunicationException ce) {
        	throw ce;
        } catch (Exception e) {
            throw new ECRException(e);
        }
        log.debug("Leaving status with OK "+response.isOk());
        return response;
	}
	/** Opens the system menu of the card terminal.
     * @return The parsed response from tecs.
     */
	@Override
	public Response openSystemMenu() throws ECRException, ECRCommunicationException {
	    log.debug("Entering openSystemMenu()");
		Response response = new Response();

        try {
            TecsECR request = new TecsECR();
            request.setMsgType(TecsMessageType.SYSTEM_MENU);
            try {
            	request.setTerminal(Long.valueOf(this.tid));
            } catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
            request.setPassword(this.password);
            request.setCurrency(this.currency);
            request.setLanguage(this.language);

            response = sendToTecs(request);
            ((TecsResponse) response).setTransactionType(TransactionType.OPEN_SYSTEM_MENU);
            response.setLanguage(this.language);
            
            if (response.isOk())
            	log.info("OpenSystemMenu successfully completed with TransactionID "+response.getTransactionId()+".");
            else
            	log.info("OpenSystemMenu not successful.");
        } catch (ECRCommunicationException ce) {
        	throw ce;
        } catch (Exception e) {
            throw new ECRException(e);
        }
        log.debug("Leaving OpenSystemMenu with OK "+response.isOk());
        return response;
	}

	/** Abort a pending purchase. The data of the last purchase is sent with the given transaction id.
	 * @param transactionId the transaction id you want to abort.
	 * @return Response from tecs.
	 */
	@Override
	public Response abort(String transactionId) throws ECRException, ECRCommunicationException {
		log.debug("Entering abort() witch transaction id "+transactionId);
        if (this.lastPurchase != null) {
		    Response response = new Response();
        
            try {
                TecsECR request = new TecsECR();
                request.setMsgType(TecsMessageType.ABORT);
                request.setTransactionId(transactionId);
                request.setTransactionDate(lastPurchase.getTransactionDate());
                request.setSrcid(this.lastPurchase.getSrcid());
                try {
                	request.setTerminal(Long.valueOf(this.tid));
                }catch (Exception e) {
    				log.error("Mandatory property tid is empty!");
    				throw new Exception("Mandatory property tid is empty!");
    			}
                request.setPassword(this.lastPurchase.getPassword());
                request.setReceiptNumber(lastPurchase.getReceiptNumber());
                request.setPaymentReason(lastPurchase.getPaymentReason());
                request.setCurrency(lastPurchase.getCurrency());
                request.setAmount(lastPurchase.getAmount());
                request.setLanguage(lastPurchase.getLanguage());
    
                response = sendToTecs(request);
                ((TecsResponse) response).setTransactionType(TransactionType.ABORT);
                response.setLanguage(this.language);
                
                if (response.isOk())
                	log.info("Abort of purchase successfully completed with TransactionID "+response.getTransactionId()+".");
                else {
                	log.info("Abort of purchase was not successful with TransactionID "+response.getTransactionId()+" ("+response.getResponseCode()+") "+response.getResponseText()+".");
                }
            } catch (ECRCommunicationException ce) {
            	throw ce;
            } catch (Exception e) {
                throw new ECRException(e);
            }
            log.debug("Leaving Abort with OK "+response.isOk());
            return response;
        }else{
            log.info("No previous purchase available, can't start abort.");
        }
        return new Response();
	}
    /** Batch totals: sends a close batch message with ecr data "EOD=INFO;"
     * @return The parsed response from tecs.
     */
	@Override
	public Response batchTotals(int clientId) throws ECRException, ECRCommunicationException {
	    log.debug("Entering batchTotals() witch client id "+ clientId);
		Response response = new Response();
        
        try {
            TecsECR request = new TecsECR();
            request.setMsgType(TecsMessageType.CLOSE_BATCH);
            try {
            	request.setTerminal(Long.valueOf(this.tid));
            } catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
            request.setPassword(this.password);
            request.setCurrency(this.currency);
            request.setLanguage(this.language);
            request.setEcrData("EOD=INFO;");
            
            response = sendToTecs(request);
            ((TecsResponse) response).setTransactionType(TransactionType.BATCH_TOTALS);
            response.setLanguage(this.language);
            
            if (response.isOk())
            	log.info("Batch totals  successfully completed with TransactionID "+response.getTransactionId()+".");
            else
            	log.info("Batch totals not successful.");
        } catch (ECRCommunicationException ce) {
        	throw ce;
        } catch (Exception e) {
            throw new ECRException(e);
        }
        log.debug("Leaving Batch totals with OK "+response.isOk());
        return response;
	}
	/** Close Batch / End of Day
     * @return The parsed response from tecs.
     */
	@Override
	public Response closeBatch(int clientId) throws ECRException, ECRCommunicationException {
        log.debug("Entering closeBatch() witch client id "+ clientId);
		Response response = new Response();
        
        try {
            TecsECR request = new TecsECR();
            request.setMsgType(TecsMessageType.CLOSE_BATCH);
            try {
                request.setTerminal(Long.valueOf(this.tid));
            } catch (Exception e) {
                log.error("Mandatory property tid is empty!");
                throw new Exception("Mandatory property tid is empty!");
            }
            request.setPassword(this.password);
            request.setCurrency(this.currency);
            request.setLanguage(this.language);

            response = sendToTecs(request);
            ((TecsResponse) response).setTransactionType(TransactionType.CLOSE_BATCH);
            response.setLanguage(this.language);
            
            if (response.isOk())
            	log.info("Close batch successfully completed with TransactionID "+response.getTransactionId()+".");
            else
            	log.info("Close batch not successful.");
        } catch (ECRCommunicationException ce) {
            throw ce;
        } catch (Exception e) {
            throw new ECRException(e);
        }
        log.debug("Leaving Close batch with OK "+response.isOk());
        return response;
	}

	public Response reconciliation( )
            throws ECRException, ECRCommunicationException {
        log.debug("Entering reconciliation() witch client id " );
        Response response = new Response();
        
        try {
            TecsECR request = new TecsECR();
            request.setMsgType(TecsMessageType.RECONCILIATION);
            try {
                request.setTerminal(Long.valueOf(this.tid));
            } catch (Exception e) {
                log.error("Mandatory property tid is empty!");
                throw new Exception("Mandatory property tid is empty!");
            }
            request.setPassword(this.password);
            request.setCurrency(this.currency);
            request.setLanguage(this.language);

            response = sendToTecs(request);
            ((TecsResponse) response).setTransactionType(TransactionType.RECONCILIATION);
            response.setLanguage(this.language);
            
            if (response.isOk())
                log.info("Reconciliation successfully completed with TransactionID "+response.getTransactionId()+".");
            else
                log.info("Reconciliation not successful.");
        } catch (ECRCommunicationException ce) {
            throw ce;
        } catch (Exception e) {
            throw new ECRException(e);
        }
        log.debug("Leaving Reconciliation with OK "+response.isOk());
        return response;
    }

    /** system test of card terminal
     * @return The parsed response from tecs.
     */
	@Override
	public Response diagnosis() throws ECRException, ECRCommunicationException {
        log.debug("Entering diagnosis()");
		Response response = new Response();
        
        try {
            TecsECR request = new TecsECR();
            request.setMsgType(TecsMessageType.DIAGNOSIS);
            try {
                request.setTerminal(Long.valueOf(this.tid));
            } catch (Exception e) {
                log.error("Mandatory property tid is empty!");
                throw new Exception("Mandatory property tid is empty!");
            }
            request.setPassword(this.password);
            request.setCurrency(this.currency);
            request.setLanguage(this.language);

            response = sendToTecs(request);
            ((TecsResponse) response).setTransactionType(TransactionType.DIAGNOSIS);
            response.setLanguage(this.language);
            
            if (response.isOk())
            	log.info("diagnosis successfully completed with TransactionID "+response.getTransactionId()+".");
            else
            	log.info("diagnosis not successful.");
        } catch (ECRCommunicationException ce) {
            throw ce;
        } catch (Exception e) {
            throw new ECRException(e);
        }
        
        log.debug("Leaving diagnosis batch with OK "+response.isOk());
        return response;
	}

    /** restart payment application
     * @return The parsed response from tecs.
     */
	@Override
	public Response restartPaymentApplication() throws ECRException, ECRCommunicationException {
        log.debug("Entering restart payment application");
		Response response = new Response();
        
        try {
            TecsECR request = new TecsECR();
            request.setMsgType(TecsMessageType.KILL_APPLICATION);
            try {
                request.setTerminal(Long.valueOf(this.tid));
            } catch (Exception e) {
                log.error("Mandatory property tid is empty!");
                throw new Exception("Mandatory property tid is empty!");
            }
            request.setPassword(this.password);
            request.setCurrency(this.currency);
            request.setLanguage(this.language);
			
            response = sendToTecs(request);
            ((TecsResponse) response).setTransactionType(TransactionType.RESTART_APPLICATION);
            response.setLanguage(this.language);
            
            if (response.isOk())
            	log.info("restart payment application successfully completed with TransactionID "+response.getTransactionId()+".");
            else
            	log.info("restart payment application not successful.");
        } catch (ECRCommunicationException ce) {
            throw ce;
        } catch (Exception e) {
            throw new ECRException(e);
        }
        log.debug("Leaving restart payment application batch with OK "+response.isOk());
        return response;
		
	}
    /** Request the connection status
     * @return The parsed response from tecs.
     */
	@Override
	public Response connectionStatus() throws ECRException, ECRCommunicationException {
        log.debug("Entering connectionStatus()");
		Response response = new Response();
        
        try {
            TecsECR request = new TecsECR();
            request.setMsgType(TecsMessageType.CONNECTION_STATUS);
            try {
                request.setTerminal(Long.valueOf(this.tid));
            } catch (Exception e) {
                log.error("Mandatory property tid is empty!");
                throw new Exception("Mandatory property tid is empty!");
            }
            request.setPassword(this.password);
            request.setCurrency(this.currency);
            request.setLanguage(this.language);

            response = sendToTecs(request);
            ((TecsResponse) response).setTransactionType(TransactionType.CONNECTION_STATUS);
            response.setLanguage(this.language);
            
            if (response.isOk())
            	log.info("connectionStatus successfully completed with TransactionID "+response.getTransactionId()+".");
            else
            	log.info("connectionStatus not successful.");
        } catch (ECRCommunicationException ce) {
            throw ce;
        } catch (Exception e) {
            throw new ECRException(e);
        }
        log.debug("Leaving connectionStatus batch with OK "+response.isOk());
        return response;
	}
	private void checkTid(String tid) {
        long tidToL;
        try {
        	tidToL = Long.parseLong(tid);
		}catch (Exception e) {
			log.error("TID must be a number!");
			throw new IllegalArgumentException ("TID must be a number!");
		}
		if (!tid.equals("00000000") && !(tidToL >= 3510000L && tidToL <= 3699999L ) && !(tidToL >= 88090000L && tidToL <= 99099999L)) {
            log.error(EXCEPTION_MESSAGE_TID_WRONG);
            throw new IllegalArgumentException (EXCEPTION_MESSAGE_TID_WRONG);
        }
    }
	private static final String EXCEPTION_MESSAGE_PASSWORD_WRONG = "Password must not be 'null' and exactly 8 characters long!";
	private static final String EXCEPTION_MESSAGE_TID_WRONG = "TID must be 7 or 8 digit and matching the Acmepay requirements, please check!";
	
	private void checkPassword(String password) {
        if (password == null || (password.length() > 0 && password.length() != 8)) {
            log.error(EXCEPTION_MESSAGE_PASSWORD_WRONG);
            throw new IllegalArgumentException(EXCEPTION_MESSAGE_PASSWORD_WRONG);
        }
    }
}
