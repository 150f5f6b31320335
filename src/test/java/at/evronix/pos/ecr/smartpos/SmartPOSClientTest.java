/*
 * Checks contactless reading in SmartPOSClient. A card presented to SmartPOSController reaches the
 * listener as a hex id plus its raw bytes, no card within the timeout gives error 1 TIMEOUT, and
 * stopping closes the reader. Listener calls may come from another thread, so events pass through
 * a queue that is polled for up to five seconds.
 */
package at.evronix.pos.ecr.smartpos;

import static org.junit.Assert.*;

import at.tecs.smartpos.SmartPOSController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SmartPOSClientTest {

	/**
	 * Each test expects one event; add throws IllegalStateException if more than four pile up.
	 */
	private final BlockingQueue<String> events = new ArrayBlockingQueue<>(4);

	private SmartPOSClient client() {
		SmartPOSClient client = new SmartPOSClient();
		client.addCTLSListener(new CTLSCardListener() {
			public void onCardRead(String cardId, byte[] cid) { events.add("card " + cardId + " " + Arrays.toString(cid)); }
			public void onError(String code, String text) { events.add("error " + code + " " + text); }
		});
		return client;
	}

	@Test
	public void handedCardReachesListener() throws Exception {
		// Bytes 0x0a and 0xf1 should come out as id 0AF1 and as signed bytes 10 and -15.
		SmartPOSController.presentCard(new byte[] { 0x0a, (byte) 0xf1 });
		client().startCTLSCardRead(5000);
		assertEquals("card 0AF1 [10, -15]", events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void noCardTimesOut() throws Exception {
		client().startCTLSCardRead(50);
		assertEquals("error 1 TIMEOUT", events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void stopClosesTheReader() throws Exception {
		SmartPOSClient client = client();
		// The reader is a private field, read by reflection to watch its connection state.
		Field f = SmartPOSClient.class.getDeclaredField("smartPOSController");
		f.setAccessible(true);
		SmartPOSController reader = (SmartPOSController) f.get(client);
		client.startCTLSCardRead(60000);
		assertTrue(reader.RFIsConnected());
		// Stop returns before the reader is closed, hence the polling loop below of up to 500
		// checks 10 ms apart.
		client.stopCTLSCardRead();
		// the reader is closed on a thread of its own
		for (int i = 0; i < 500 && reader.RFIsConnected(); i++) Thread.sleep(10);
		assertFalse(reader.RFIsConnected());
	}
}
