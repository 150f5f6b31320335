/*
 * Exercises TecsClient over loopback TCP, mostly against a TecsTerminalStandIn. It covers a run of
 * commands checked by type and success, batch totals, reference checks made before any connection,
 * a refused connection, unusable answers, masking in the log, and an answer split across two
 * writes through a relay. Helpers assert success, read the private totals by reflection and read
 * one length-prefixed message.
 */
package at.evronix.pos.ecr.tecs;

import static at.evronix.pos.ecr.TransactionType.*;
import static org.junit.Assert.*;

import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.logger.LogManager;
import at.evronix.stub.TecsTerminalStandIn;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class TecsClientTest {

	private static final String TID = "88091234", PASSWORD = "ab12cd34";

	private static TecsClient client(int port) {
		return new TecsClient(TID, PASSWORD, "localhost", port, 5000, false);
	}

	/**
	 * On failure the assertion message shows the response code and text.
	 */
	private static Response answered(TransactionType type, Response r) {
		assertTrue(type + ": " + r.getResponseCode() + " " + r.getResponseText(), r.isOk());
		assertEquals(type, r.getTransactionType());
		return r;
	}

	/** The batch totals, which Response keeps without getters: credit count and amount, debit count and amount. */
	private static String totals(Response r) throws ReflectiveOperationException {
		StringBuilder s = new StringBuilder();
		for (String name : new String[] { "totalCountCredit", "totalAmountCredit", "totalCountDebit", "totalAmountDebit" }) {
			Field f = Response.class.getDeclaredField(name);
			f.setAccessible(true);
			s.append(' ').append(f.get(r));
		}
		return s.toString().trim();
	}

	/**
	 * Binds port 0 for a free port and closes it at once, so nothing listens there afterwards.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	@Test
	public void commandsAreAnsweredByTheTerminalAndParsed() throws Exception {
		try (TecsTerminalStandIn terminal = new TecsTerminalStandIn(0, TID, PASSWORD)) {
			TecsClient c = client(terminal.getPort());
			answered(REFUND, c.refund("1", "EUR", 5, "R1"));
			Response preauth = answered(PREAUTH, c.preauth("2", "EUR", 40, "R2", 0));
			// The capture names the preauthorisation by its transaction id and takes 35 of the 40
			// reserved.
			Response capture = answered(CAPTURE, c.capture(35, preauth.getTransactionId()));
			assertEquals("XXXXXXXXXXXX1111 VISA PIN", capture.getCardNumber() + " " + capture.getBrand() + " " + capture.getCVM());
			assertTrue(capture.getExpiry() + " " + capture.getStan(), capture.getExpiry().matches("12/\\d\\d") && capture.getStan().matches("\\d{6}"));
			assertNotEquals(preauth.getStan(), capture.getStan());
			Response other = answered(PREAUTH, c.preauth("3", "EUR", 20, "R3", 0));
			answered(PREAUTH_CANCEL, c.preauthCancel("EUR", 20, "4", other.getTransactionId(), 0));
			// The purchase's own answer is left unchecked; the abort follows it.
			c.purchase(12.5, "R5");
			answered(ABORT, c.abort("6"));
			answered(STATUS, c.status());
			answered(DIAGNOSIS, c.diagnosis());
			answered(CONNECTION_STATUS, c.connectionStatus());
			answered(OPEN_SYSTEM_MENU, c.openSystemMenu());
			answered(RESTART_APPLICATION, c.restartPaymentApplication());
			answered(RECONCILIATION, c.reconciliation());
			// the aborted purchase and the reservations are not in the batch
			assertEquals("1 5.0 1 35.0", totals(answered(BATCH_TOTALS, c.batchTotals(0))));
			assertEquals("1 5.0 1 35.0", totals(answered(CLOSE_BATCH, c.closeBatch(0))));
			// Closing the batch returns its totals and empties it, so the next query gives zeros.
			assertEquals("0 0.0 0 0.0", totals(c.batchTotals(0)));
		}
	}

	@Test
	public void refusedReferenceThrowsBeforeAnythingIsSent() throws Exception {
		// Nothing listens on this port, so a call that tried to connect would fail with a
		// different message than the one checked below.
		TecsClient c = client(freePort());
		// A space, 21 characters and an umlaut each break the reference rule.
		for (ECRException e : new ECRException[] {
				assertThrows(ECRException.class, () -> c.purchase(1, "Zimmer 12")),
				assertThrows(ECRException.class, () -> c.refund("1", "EUR", 1, "R23456789012345678901")),
				assertThrows(ECRException.class, () -> c.preauth("1", "EUR", 1, "Rück", 0)) }) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("A maximum of 20 alphanumeric characters"));
		}
	}

	@Test
	public void nothingListeningThrows() throws Exception {
		ECRException e = assertThrows(ECRException.class, () -> client(freePort()).status());
		// The socket failure comes wrapped in ECRException with the ConnectException as its cause.
		assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ConnectException);
	}

	/**
	 * A one-shot server thread reads the request, writes the given raw bytes back and closes the
	 * connection.
	 */
	private static Response statusAnsweredWith(String answer) throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					s.getInputStream().read(new byte[508]);
					s.getOutputStream().write(answer.getBytes());
				} catch (IOException e) {
					// the test fails on the answer
				}
			}).start();
			return client(server.getLocalPort()).status();
		}
	}

	@Test
	public void shortOrBrokenAnswerGives9999() throws Exception {
		// An empty answer, a malformed one and a third the parser can't use all give response code
		// 9999 instead of an exception.
		for (String answer : new String[] { "", "0010broken", "0993000000000000000000012000202612" }) {
			assertEquals("[" + answer + "]", "9999", statusAnsweredWith(answer).getResponseCode());
		}
	}

	@Test
	public void passwordAndCardTokenAreMaskedInTheLog() throws Exception {
		final StringBuilder logged = new StringBuilder();
		Handler handler = new Handler() {
			public void publish(LogRecord r) { logged.append(r.getMessage()).append('\n'); }
			public void flush() { }
			public void close() { }
		};
		// With no LogManager logger set, messages go through java.util.logging under at.evronix,
		// where this handler collects them at FINE and above.
		Logger jul = Logger.getLogger("at.evronix");
		Level level = jul.getLevel();
		LogManager.setLogger(null);
		jul.addHandler(handler);
		jul.setLevel(Level.FINE);
		try (TecsTerminalStandIn terminal = new TecsTerminalStandIn(0, TID, PASSWORD)) {
			client(terminal.getPort()).purchase("1", "EUR", 5, 0, "R1", 1, true, "4111111111111111");
		} finally {
			jul.removeHandler(handler);
			jul.setLevel(level);
		}
		// The SEND marker shows that outgoing messages were logged at all, so their absence check
		// below means something.
		assertTrue(logged.toString(), logged.indexOf("[SEND >>]") >= 0);
		assertFalse(logged.toString(), logged.indexOf(PASSWORD) >= 0 || logged.indexOf("4111111111111111") >= 0);
	}

	/** One message as its 4-digit length prefix gives it. */
	private static byte[] message(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] m = new byte[4];
		data.readFully(m);
		// The prefix counts the whole message including its own four digits: prefix 0042 grows the
		// array to 42 bytes, and 38 more are read after the prefix.
		m = Arrays.copyOf(m, Integer.parseInt(new String(m)));
		data.readFully(m, 4, m.length - 4);
		return m;
	}

	@Test
	public void answerInTwoSegmentsIsReadWhole() throws Exception {
		try (TecsTerminalStandIn terminal = new TecsTerminalStandIn(0, TID, PASSWORD);
				ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket pos = relay.accept(); Socket t = new Socket(InetAddress.getLoopbackAddress(), terminal.getPort())) {
					t.getOutputStream().write(message(pos.getInputStream()));
					byte[] answer = message(t.getInputStream());
					// Ten bytes are flushed, then a 300 ms pause before the rest, so the client
					// has to keep reading until the whole answer is in.
					pos.getOutputStream().write(answer, 0, 10);
					pos.getOutputStream().flush();
					Thread.sleep(300);
					pos.getOutputStream().write(answer, 10, answer.length - 10);
				} catch (Exception e) {
					// the test fails on the answer
				}
			}).start();
			answered(STATUS, client(relay.getLocalPort()).status());
		}
	}
}
