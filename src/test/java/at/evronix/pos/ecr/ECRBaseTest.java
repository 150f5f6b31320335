/*
 * Tests the short forms of purchase and cancel through a TecsClient subclass whose overridden full
 * operations only record their arguments and return an empty Response. The tests can then check
 * what the short forms fill in: a generated transaction id, the client's currency and client id 0.
 */
package at.evronix.pos.ecr;

import static org.junit.Assert.*;

import at.evronix.pos.ecr.tecs.TecsClient;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ECRBaseTest {

	/** Records what the short forms hand to the full operations instead of sending it. */
	static class Recorder extends TecsClient {
		String txId, currency, original;
		double amount;
		int clientId = -1;

		Recorder() {
			// The last argument, CHF, is the currency the short cancel form is expected to pass
			// on.
			super("00000000", "12345678", "localhost", 9990, 1000, false, "DE", "CHF");
		}

		@Override
		public Response purchase(String txId, String currency, double amount, double tip, String reference, int clientId, boolean moto) {
			this.txId = txId;
			return new Response();
		}

		@Override
		public Response cancel(String currency, double amount, String txId, String original, int clientId) {
			this.currency = currency;
			this.amount = amount;
			this.txId = txId;
			this.original = original;
			this.clientId = clientId;
			return new Response();
		}
	}

	@Test
	public void shortFormsGiveDistinctIdsThatFit20Digits() throws Exception {
		Recorder ecr = new Recorder();
		Set<String> ids = new HashSet<>();
		// Each of 500 generated ids must parse as a long, fit in 20 digits and differ from all the
		// others.
		for (int i = 0; i < 500; i++) {
			ecr.purchase(1.0, "R");
			// Zero-padding with %020d still gives 20 characters only when the id has at most 20
			// digits; parseLong throws for an id that is not a number.
			assertEquals(20, String.format("%020d", Long.parseLong(ecr.txId)).length());
			ids.add(ecr.txId);
		}
		assertEquals(500, ids.size());
	}

	@Test
	public void shortFormsPassAmountCurrencyAndClientZero() throws Exception {
		Recorder ecr = new Recorder();
		ecr.cancel(12.5, "00000000000000000042");
		assertEquals(12.5, ecr.amount, 0);
		assertEquals("CHF", ecr.currency);
		assertEquals("00000000000000000042", ecr.original);
		assertEquals(0, ecr.clientId);
		// The short cancel makes a fresh transaction id of its own instead of reusing the one
		// being cancelled.
		assertNotEquals(ecr.original, ecr.txId);
	}
}
