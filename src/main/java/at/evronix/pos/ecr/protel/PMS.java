/*
 * Turns XML messages from a hotel property management system into card-terminal transactions and
 * XML replies, using a NUL byte to mark where each message ends. processInput parses each message,
 * restarts the alive timer and dispatches on the root element name. Debit, Authorisation,
 * Completion, Void and Credit all go through processPayment, which picks a terminal client, runs
 * the transaction and writes the reply with receipts. Greeting, Alive, TopUp and Cancel get fixed
 * or error replies. The constructor reads evronix.gateway.properties once, and the terminal data
 * source, alive interval and timer it sets up are shared by all later calls.
 */
package at.evronix.pos.ecr.protel;

import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.ReceiptHeader;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.ecr.data.InterfaceTerminal;
import at.evronix.pos.ecr.data.TerminalProperties;
import at.evronix.pos.ecr.tecs.TecsClient;
import at.evronix.pos.gateway.GatewayProtocolBase;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;
import java.util.Timer;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implementation of the Gateway Protocol for Hotel PMS-Integrations.
 *
 */
public class PMS extends GatewayProtocolBase {

	/**
	 * A single zero byte marks the end of each message on the connection.
	 */
	byte[] packageDelimiter = { 0x00 };
	/**
	 * Alive interval in milliseconds, 60000 by default, replaced by evronix.gateway.pms.alive when
	 * that property is present.
	 */
	int alive = 1000 * 60 * 1; 
	
	ILogger log = LogManager.getLogger();
	DocumentBuilderFactory factory;
	Properties configFile; 
	InterfaceTerminal dataInterface;
	Timer aliveTimer;
	/**
	 * Reassigned on each payment message, so it only holds the client of the most recent
	 * transaction.
	 */
	ECRBase ecr;
	/**
	 * Set to the current time each time the alive timer is restarted.
	 */
	Date lastAlive;

	public PMS() {

		// The factory is configured once here and reused by processInput to build a parser for
		// every message.
		factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setIgnoringElementContentWhitespace(true);

		// incoming messages are untrusted, so external entities and DTDs are not resolved
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			log.warn("Can't disable external XML entities: " + e.getMessage());
		}
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);

		try {
			configFile = new Properties();
			try (FileInputStream in = new FileInputStream(new File(
					"evronix.gateway.properties"))) {
				configFile.load(in);
			}
			// Integer.valueOf throws NumberFormatException on a non-numeric value, and none of the
			// catches below handle it, so it escapes the constructor.
			alive = Integer.valueOf(configFile
					.getProperty("evronix.gateway.pms.alive", String.valueOf(alive)));
			String dataClass = configFile.getProperty("evronix.gateway.data.class");
			if (dataClass==null) {
				dataInterface = new TerminalProperties("evronix.gateway.properties");
			} else {
				// The configured class must have a public constructor taking one String, and it
				// receives the properties file name, just like the default TerminalProperties.
				dataInterface = (InterfaceTerminal) Class.forName(dataClass).getConstructor(String.class).newInstance("evronix.gateway.properties"); 
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			log.error("Invalid configuration file.", e);
		} catch (IllegalAccessException | InstantiationException e1) {
			log.error("Invalid Class file.", e1);
		} catch (ClassNotFoundException e) {
			log.error("Invalid Class file.", e);
		} catch (NoSuchMethodException | InvocationTargetException e1) {
			log.error("Invalid Class file.", e1);
		}
		
		// The timer starts even when configuration failed, so the alive countdown runs from
		// construction.
		setAliveTimer();
	}

	/**
	 * returns the NUL byte that delimits PMS messages
	 */
	@Override
	public byte[] getDelimiter() {
		return packageDelimiter;
	}

	/**
	 * Cancels any running timer before scheduling a fresh AliveTask that runs once after alive
	 * milliseconds, so only one countdown is ever pending.
	 */
	private void setAliveTimer() {

		lastAlive = new Date();
		log.debug("Starting Alive Timer " + alive/1000 + "sec");
		if (aliveTimer != null) {
			aliveTimer.cancel();
		}
		aliveTimer = new Timer();
		aliveTimer.schedule(new AliveTask(this, alive), alive);
	}

	/**
	 * Rereads evronix.brands.properties on each call; each line is a regex and a card type
	 * separated by ';', and the first regex found anywhere in the brand wins. For example, the
	 * line "VISA;VA" with brand "VISA DEBIT" returns "VA". A missing file or no matching line both
	 * return an empty string.
	 */
	public String getPMSCardType(String brand) {
		
		try (Scanner sc = new Scanner(new FileReader("evronix.brands.properties"))) {
		    while (sc.hasNextLine()) {
		        String line = sc.nextLine();
		        String[] linePart = line.split(";");
		        // Lines with no ';' have only one part and are skipped.
		        if (linePart.length > 1 && Pattern.compile(linePart[0]).matcher(brand).find()) return linePart[1];
		    }
		} catch (FileNotFoundException e) {
            log.warn(e);
		    return "";
		} 
		log.warn("Can't find ZVT mapping for brand {"+brand+"} in evronix.brands.properties");
		return "";
	}

	/**
	 * Process Authorisation message
	 */
	private String processAuthorisation(Document document) {
		return processPayment(document);
	}

	/**
	 * Process TopUp message (not supported)
	 */
	private String processTopUp(Document document) {
		return generateError(document.getDocumentElement().getNodeName(),"1","Not Supported",
						document.getDocumentElement().getAttribute("TerminalID"),
						document.getDocumentElement().getAttribute("Sequence"),
						document.getDocumentElement().getAttribute("ChainSequence"));
	}

	/**
	 * Process Cancel message (not supported)
	 */
	private String processCancel(Document document) {
		return generateError(document.getDocumentElement().getNodeName(),"1","Not Supported",
				document.getDocumentElement().getAttribute("TerminalID"),
				document.getDocumentElement().getAttribute("Sequence"),
				document.getDocumentElement().getAttribute("ChainSequence"));
	}

	/**
	 * Process payment messages
	 */
	private String processPayment(Document document) {
	
		// An empty or absent TerminalID selects the client from ECRBase.getTecsClient(); otherwise
		// a new client is built for that terminal with its configured password.
		String term = document.getDocumentElement().getAttribute("TerminalID");
		if (term.equals("")) {
			ecr = ECRBase.getTecsClient();
		} else {
			String pass=null;
			try {
				pass = dataInterface.getPassword(term);
				log.debug("Using configured password for terminal " + term);
			} catch (Exception e) {
				// Any failure to look up the password ends the request with fault code 1 before
				// any transaction is attempted.
				return generateError(document.getDocumentElement().getNodeName(),"1","Invalid Configuration",
						term,
						document.getDocumentElement().getAttribute("Sequence"),
						document.getDocumentElement().getAttribute("ChainSequence"));
				
			}
			ecr = new TecsClient(term, pass);
		}
		 
		Response resp = null;
		StringWriter sw = new StringWriter();

		String amt = document.getDocumentElement().getAttribute("Amount");
		String seq = document.getDocumentElement().getAttribute("Sequence");
		String chainseq = document.getDocumentElement().getAttribute(
				"ChainSequence");

		try {
			String cmd = document.getDocumentElement().getNodeName();

			// Exactly one branch matches for the five command names this method is called with;
			// Amount is parsed as a double, so an empty or non-numeric amount throws
			// NumberFormatException and is answered through the catch below.
			if (cmd.equals("Debit"))
				resp = ecr.purchase(chainseq, ecr.getCurrency(),
						Double.parseDouble(amt), seq, 1);
			if (cmd.equals("Authorisation"))
				resp = ecr.preauth(chainseq, ecr.getCurrency(),
						Double.parseDouble(amt), seq, 1);
			if (cmd.equals("Completion"))
				resp = ecr.capture(Double.parseDouble(amt), chainseq);
			if (cmd.equals("Void"))
				resp = ecr.cancel(Double.parseDouble(amt), chainseq);
			if (cmd.equals("Credit"))
				resp = ecr.refund(chainseq, ecr.getCurrency(),
						Double.parseDouble(amt), seq);

			// Headers stay null when the data source fails, and the receipts are then generated
			// with null headers.
			String[] headers = null;
			try {
				headers = dataInterface.getHeaders(term);	
				for (int i = 0; i < headers.length; i++) {
					log.debug("Header: "+headers[i]);
				}
			} catch (Exception e) {
				log.warn("Can't retrieve merchant headers from "+dataInterface.getClass().getName());
			}

			XMLStreamWriter w = XMLOutputFactory.newInstance()
					.createXMLStreamWriter(sw);

			// A successful reply echoes the request's element name and sequences, while TerminalID
			// is taken from the response, not the request.
			if (resp.isOk()) {
				w.writeStartElement(document.getDocumentElement()
						.getNodeName());
				w.writeAttribute("Sequence", seq);
				w.writeAttribute("TerminalID", resp.getTerminal());
				w.writeAttribute("ChainSequence", chainseq);
				w.writeAttribute("CardEncrypted", "NoCardData");
				w.writeAttribute("CardMasked", resp.getCardNumber());
				try {
					// Expiry is read as MM/YY and turned into the last day of that month. For
					// example, "08/27" gives "2027-08-01", plus one month is 2027-09-01, minus one
					// day is 2027-08-31, written as "20270831". Any expiry that cannot be parsed
					// this way writes an empty Expiry.
					java.sql.Date dt = java.sql.Date.valueOf("20"
							+ String.format("%1$2s", resp.getExpiry()
									.substring(3, 5)) + "-"
							+ String.format("%1$2s", resp.getExpiry()
									.substring(0, 2))
							+ "-01");
					Calendar cal = Calendar.getInstance();
					cal.setTime(dt);
					cal.add(Calendar.MONTH, 1);
					cal.add(Calendar.DATE, -1);
					w.writeAttribute("Expiry", new SimpleDateFormat("yyyyMMdd")
							.format(cal.getTime()));
				} catch (Exception ee) {
					w.writeAttribute("Expiry", "");
				}
				w.writeAttribute("CardType", getPMSCardType(resp.getBrand()));

				// PURCHASE is the default and stays for Debit; each other command overrides it.
				TransactionType tht = TransactionType.PURCHASE;

				if (cmd.equals("Void")) {
					tht = TransactionType.CANCEL;
				}
				if (cmd.equals("Credit")) {
					tht = TransactionType.REFUND;
				}
				if (cmd.equals("Authorisation")) {
					tht = TransactionType.PREAUTH;
				}
				if (cmd.equals("Completion")) {
					tht = TransactionType.CAPTURE;
				}

				// Receipts are added only for the five payment commands, which covers every
				// command that reaches this method.
				if (cmd.equals("Debit") || cmd.equals("Void")
						|| cmd.equals("Credit") || cmd.equals("Authorisation")
						|| cmd.equals("Completion")) {
					
					log.debug("Generate receipt for merchant");
					w.writeStartElement("HotelReceipt");
					// Each newline becomes the text of a carriage-return character reference,
					// which is restored after the writer escapes it.
					w.writeCharacters(resp.GenerateReceipt(
							ReceiptHeader.SALES, headers).replace("\n", "&#13;"));
					w.writeEndElement();
					
					log.debug("Generate receipt for guest");
					w.writeStartElement("GuestReceipt");
					w.writeCharacters(resp.GenerateReceipt(
							ReceiptHeader.CUSTOMER, headers).replace("\n", "&#13;"));
					w.writeEndElement();
				}

				w.writeEndElement();
				log.info("["+cmd+"] successful completed.");
				
			} else {

				w.writeStartElement("Error");
				// With a terminal in the request the terminal reported by the response is used;
				// with none the empty request value is echoed.
				if (!term.equals(""))
					w.writeAttribute("TerminalID", resp.getTerminal());
				else w.writeAttribute("TerminalID", term);
				w.writeAttribute("ChainSequence", chainseq);
				w.writeAttribute("Sequence", seq);
				w.writeAttribute("FaultCode", resp.getResponseCode());
				w.writeAttribute("FaultText", resp.getResponseText());
				w.writeEndElement();
				
				log.info("["+cmd+"] not successful. Sending error ["+resp.getResponseCode()+"] "+resp.getResponseText());
			}
			w.flush();
			w.close();
			
		} catch (NumberFormatException | ECRException | ECRCommunicationException | XMLStreamException e) {
			// The reply for these failures carries fault code 1 and the exception message.
			e.printStackTrace();
			return generateError(document.getDocumentElement().getNodeName(), "1", e.getMessage(), term, seq, chainseq);
		}
		
		// the receipts' line breaks were written as "&#13;", which the writer escaped
		return sw.toString().replace("&amp;#13;","&#13;");
	}
	
	/**
	 * Process Void message
	 */
	private String processVoid(Document document) {
		return processPayment(document);
	}

	/**
	 * Process Credit message
	 */
	private String processCredit(Document document) {
		return processPayment(document);
	}

	/**
	 * Process Debit message
	 */
	private String processDebit(Document document) {
		return processPayment(document);
	}

	/**
	 * Process Completion message
	 */
	private String processCompletion(Document document) {
		return processPayment(document);
	}

	/**
	 * Builds the error reply by string concatenation, naming the root element after the failing
	 * command. For example, ("Debit", "1", "Not Supported", "T1", "5", "9") gives <Debit
	 * FaultCode="1" FaultText="Not Supported" TerminalID="T1" Sequence="5" ChainSequence="9" />.
	 */
	private String generateError(String ecrCommand, String code, String text,
			String terminal, String sequence, String chainSequence) {
		return ("<" + ecrCommand + " FaultCode=\"" + escapeAttribute(code) + "\"" + " FaultText=\""
				+ escapeAttribute(text) + "\"" + " TerminalID=\"" + escapeAttribute(terminal) + "\"" + " Sequence=\"" 
				+ escapeAttribute(sequence) + "\"" +" ChainSequence=\"" + escapeAttribute(chainSequence) + "\" />");
	}

	/**
	 * Replaces the five XML special characters with entities, so a value like a"b becomes
	 * a&quot;b. String.valueOf turns a null value into the text "null".
	 */
	private static String escapeAttribute(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Process Alive message
	 */
	private String processAlive(Document document) {
		// The timer was already restarted in processInput, so an Alive message restarts it twice.
		setAliveTimer();
		return "<Alive />";
	}

	/**
	 * Process Greeting message
	 */
	private String processGreeting(Document document)
			throws ParserConfigurationException, XMLStreamException {
		
		// The version comes from the package manifest, which is absent when the classes are not
		// run from a jar carrying one, so it falls back to an empty string.
		String vers = this.getClass().getPackage().getImplementationVersion();
		if (vers==null) vers="";
		
		StringWriter sw = new StringWriter();
		XMLStreamWriter w = XMLOutputFactory.newInstance()
				.createXMLStreamWriter(sw);
		w.writeStartElement(document.getDocumentElement().getNodeName());
		w.writeAttribute("Name", "HPG ECR-API");
		w.writeAttribute("VersionPrimary", vers);
		w.writeAttribute("VersionSecondary", vers);
		// Timeout is passed through from evronix.gateway.timeout without checking it.
		w.writeAttribute("Timeout", configFile.getProperty("evronix.gateway.timeout"));
		w.writeEndElement();
		w.flush();
		w.close();
		return sw.toString();
	}


	@Override
	public String processInput(String input) {
		
		log.debug("[REQ >>] "+input);
		String result = "";

		try {
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(input));

			// A new parser is built per message from the shared factory.
			DocumentBuilder db;
			db = factory.newDocumentBuilder();
			Document document = db.parse(is);
			log.info("Processing PMS Message ["+document.getDocumentElement().getNodeName()+"]"); 
						
			// Any message that parses, whatever its type, restarts the alive countdown.
			setAliveTimer();

			// Root element names are matched exactly and case-sensitively; at most one matches, so
			// result is either one reply or stays empty for unknown names.
			if (document.getDocumentElement().getNodeName().equals("Greeting"))
				result += processGreeting(document);

			if (document.getDocumentElement().getNodeName().equals("Alive"))
				result += processAlive(document);

			if (document.getDocumentElement().getNodeName().equals("Debit"))
				result += processDebit(document);

			if (document.getDocumentElement().getNodeName().equals("Completion"))
				result += processCompletion(document);

			if (document.getDocumentElement().getNodeName().equals("Authorisation"))
				result += processAuthorisation(document);

			if (document.getDocumentElement().getNodeName().equals("TopUp"))
				result += processTopUp(document);

			if (document.getDocumentElement().getNodeName().equals("Void"))
				result += processVoid(document);

			if (document.getDocumentElement().getNodeName().equals("Credit"))
				result += processCredit(document);

			if (document.getDocumentElement().getNodeName().equals("Cancel"))
				result += processCancel(document);

		} catch (ParserConfigurationException e) {
			log.error("ParserConfigurationException: "+e.getMessage());
		} catch (SAXException e) {
			log.error("SAXException: "+e.getMessage());
		} catch (IOException e) {
			log.error("IOException: "+e.getMessage());
		} catch (XMLStreamException e) {
			log.error("XMLStreamException: "+e.getMessage());
		}

		log.debug("[RES <<] "+result);
		
		return result;
	}
}
