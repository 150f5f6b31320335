/*
 * Checks the text receipt Response builds for a purchase: header lines, copy label, masked card
 * number, the German transaction name, an amount with a decimal comma, trace number, authorisation
 * code and reference. It also checks the static merchant header that getMerchantReceipt puts above
 * the SALES copy.
 */
package at.evronix.pos.ecr;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResponseTest {

	private static Response purchase() {
		Response r = new Response();
		r.setTransactionType(TransactionType.PURCHASE);
		r.setCardNumber("4111111111111234");
		r.setBrand("VISA");
		r.setAmount(12.5);
		r.setCurrency("EUR");
		r.setStan("63730288");
		r.setAuthCode("7030234");
		r.setResponseCode("0000");
		r.setReference("H000002");
		return r;
	}

	@Test
	public void receiptShowsCopyCardAmountTraceAndAuthCode() {
		String receipt = purchase().GenerateReceipt(ReceiptHeader.CUSTOMER, new String[] { "Shop" });
		// Exact padding is asserted, so any change to the receipt's width or alignment breaks
		// these checks.
		assertTrue(receipt, receipt.startsWith("           Shop\n"));
		assertTrue(receipt, receipt.contains("\n         CUSTOMER\n"));
		assertTrue(receipt, receipt.contains("\nXXXXXXXXXXXX1234\n"));
		// Only the last four card digits may show; the leading digits must appear nowhere.
		assertFalse(receipt, receipt.contains("4111"));
		assertTrue(receipt, receipt.contains("\nKauf\n"));
		assertTrue(receipt, receipt.contains(" EUR: 12,50\n"));
		assertTrue(receipt, receipt.contains("\nTrace#:            63730288\n"));
		assertTrue(receipt, receipt.contains("\nAutorisierungscode:7030234\n"));
		assertTrue(receipt, receipt.contains("Beleg#  : H000002\n"));
	}

	@Test
	public void merchantReceiptIsTheSalesCopyWithMerchantHeader() {
		Response.setMerchantHeader(new String[] { "Hotel Alpenblick" });
		try {
			String receipt = purchase().getMerchantReceipt();
			assertTrue(receipt, receipt.contains("Hotel Alpenblick\n"));
			assertTrue(receipt, receipt.contains("\n           SALES\n"));
		} finally {
			// The merchant header is static, so it is reset in finally to keep it out of other
			// tests.
			Response.setMerchantHeader(null);
		}
	}
}
