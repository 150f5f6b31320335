/*
 * Sends XML commands to PMS.processInput and parses each XML reply. The replies come from a
 * TecsTerminalStandIn that is started once for the class on port 9990 with the password
 * evronix.gateway.properties holds for terminal 88091234. Covers the greeting and alive replies, a
 * debit with masked card and both receipts, the other payment commands, a refused void, and faults
 * for unsupported commands, an unconfigured terminal and a missing amount. The terminal is shared
 * by all tests, which is why each case uses its own chain sequences.
 */
package at.evronix.pos.ecr.protel;

import static org.junit.Assert.*;

import at.evronix.pos.ecr.data.TerminalProperties;
import at.evronix.stub.TecsTerminalStandIn;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The gateway with the shipped evronix.*.properties; its clients reach the terminal on ECRBase's default, localhost:9990. */
public class PMSTest {

	private static final String TID = "88091234";
	private static TecsTerminalStandIn terminal;

	private final PMS pms = new PMS();

	@BeforeClass
	public static void startTerminal() throws Exception {
		// The password is read from the same properties file the gateway uses, so the terminal and
		// the gateway's clients agree on it.
		terminal = new TecsTerminalStandIn(9990, TID, new TerminalProperties("evronix.gateway.properties").getPassword(TID));
	}

	@AfterClass
	public static void stopTerminal() throws Exception {
		terminal.close();
	}

	/**
	 * Builds one self-closing command element; Sequence is the chain sequence with an H in front,
	 * so "1001" is sent as Sequence="H1001" ChainSequence="1001". Values are inserted as given, so
	 * a caller must pass them already escaped.
	 */
	private Element answer(String command, String terminalId, String chainSequence, String amount) throws Exception {
		String xml = pms.processInput("<" + command + " TerminalID=\"" + terminalId + "\" Sequence=\"H" + chainSequence
				+ "\" ChainSequence=\"" + chainSequence + "\" Amount=\"" + amount + "\"/>");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/**
	 * Throws NullPointerException when the reply has no element of that name.
	 */
	private static String receipt(Element answer, String name) {
		return answer.getElementsByTagName(name).item(0).getTextContent();
	}

	@Test
	public void greetingAndAlive() throws Exception {
		Element greeting = answer("Greeting", "", "", "");
		assertEquals("HPG ECR-API 180", greeting.getAttribute("Name") + " " + greeting.getAttribute("Timeout"));
		assertTrue(greeting.hasAttribute("VersionPrimary") && greeting.hasAttribute("VersionSecondary"));
		// The Alive reply is compared as exact text, including the space before the slash.
		assertEquals("<Alive />", pms.processInput("<Alive/>"));
	}

	@Test
	public void debitIsPaidAtTheTerminalWithCardAndBothReceipts() throws Exception {
		Element debit = answer("Debit", TID, "1001", "12.50");
		assertEquals("Debit " + TID + " 1001 XXXXXXXXXXXX1111 VA", debit.getNodeName() + " " + debit.getAttribute("TerminalID") + " "
				+ debit.getAttribute("ChainSequence") + " " + debit.getAttribute("CardMasked") + " " + debit.getAttribute("CardType"));
		// the card's expiry month, December, to its last day
		assertTrue(debit.getAttribute("Expiry"), debit.getAttribute("Expiry").matches("20\\d\\d1231"));
		String hotel = receipt(debit, "HotelReceipt"), guest = receipt(debit, "GuestReceipt");
		// Both receipts carry the configured header and the amount with a decimal comma; only the
		// copy label differs.
		assertTrue(hotel, hotel.contains("Hotel Alpenblick") && hotel.contains("SALES") && hotel.contains("EUR: 12,50"));
		assertTrue(guest, guest.contains("Hotel Alpenblick") && guest.contains("CUSTOMER") && guest.contains("EUR: 12,50"));
	}

	@Test
	public void authorisationCompletionVoidAndCreditAreDoneAtTheTerminal() throws Exception {
		// Completion uses the Authorisation's chain sequence 2001 and Void uses the Debit's 2003;
		// the fourth entry is the transaction name each hotel receipt must contain.
		String[][] cases = { { "Authorisation", "2001", "80", "Reservierung" }, { "Completion", "2001", "75", "Buchung" },
				{ "Credit", "2002", "20", "Gutschrift" }, { "Debit", "2003", "30", "Kauf" }, { "Void", "2003", "30", "Storno" } };
		for (String[] c : cases) {
			Element a = answer(c[0], TID, c[1], c[2]);
			assertEquals(c[0], a.getNodeName());
			assertTrue(c[0] + " " + receipt(a, "HotelReceipt"), receipt(a, "HotelReceipt").contains(c[3]));
		}
	}

	@Test
	public void declinedPaymentAnswersError() throws Exception {
		// No transaction has chain sequence 3001, so the void is refused with an Error element
		// that echoes the request's ids.
		Element error = answer("Void", TID, "3001", "10");
		assertEquals("Error " + TID + " H3001 3001 1002 NO SUCH TRANSACTION", error.getNodeName() + " " + error.getAttribute("TerminalID") + " "
				+ error.getAttribute("Sequence") + " " + error.getAttribute("ChainSequence") + " " + error.getAttribute("FaultCode") + " "
				+ error.getAttribute("FaultText"));
		// an ampersand stays escaped in the reply
		assertEquals("R&D-3002", answer("Void", TID, "R&amp;D-3002", "10").getAttribute("ChainSequence"));
	}

	@Test
	public void unsupportedMessagesAndUnconfiguredTerminalAnswerFaults() throws Exception {
		// Commands PMS does not handle are answered by an element of the same name with fault code
		// 1.
		for (String command : new String[] { "TopUp", "Cancel" }) {
			Element a = answer(command, TID, "4001", "10");
			assertEquals(command + " 1 Not Supported", a.getNodeName() + " " + a.getAttribute("FaultCode") + " " + a.getAttribute("FaultText"));
		}
		Element unconfigured = answer("Debit", "88099999", "4003", "10");
		assertEquals("Debit 88099999 Invalid Configuration", unconfigured.getNodeName() + " " + unconfigured.getAttribute("TerminalID") + " "
				+ unconfigured.getAttribute("FaultText"));
		// An empty Amount also gives fault code 1 on a Debit reply that still echoes the ids.
		Element noAmount = answer("Debit", TID, "4004", "");
		assertEquals("Debit 1 " + TID + " 4004", noAmount.getNodeName() + " " + noAmount.getAttribute("FaultCode") + " "
				+ noAmount.getAttribute("TerminalID") + " " + noAmount.getAttribute("ChainSequence"));
	}
}
