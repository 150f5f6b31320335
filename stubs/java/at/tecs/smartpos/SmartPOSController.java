// Stand-in for the SmartPOS device's SDK, which no registry serves; a device build uses the SDK's jar instead.
// It has no hardware: a card is held to the reader with SmartPOSController.presentCard.
package at.tecs.smartpos;

import at.tecs.smartpos.data.RFReturnCode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The contactless (RF) reader. */
public class SmartPOSController {

	public interface OpenListener {
		void onDetected(CardControl cardControl, int cardType, byte[] cid);

		void onError(RFReturnCode code);
	}

	/** Ids of the cards held to the reader and not read yet. */
	private static final BlockingQueue<byte[]> CARDS = new LinkedBlockingQueue<>();

	/** The thread waiting for a card while the reader is open, else null. */
	private Thread reader;

	/** Holds a card to the reader: the next open reader (or the one open now) detects it. */
	public static void presentCard(byte[] cid) {
		CARDS.add(cid.clone());
	}

	/**
	 * Opens the reader and returns; on the reader's own thread, listener gets the first card within
	 * timeout ms, or TIMEOUT (the reader is then closed). Closing first ends the wait silently.
	 * The stand-in's cards are of the type that mode asks for.
	 */
	public synchronized void RFOpen(final int timeout, final byte mode, final OpenListener listener) {
		RFClose();
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] card;
				try {
					card = CARDS.poll(timeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					return;
				}
				if (card == null) {
					if (close(Thread.currentThread())) listener.onError(RFReturnCode.TIMEOUT);
				} else if (isReader(Thread.currentThread())) {
					// stays open until the caller closes it
					listener.onDetected(new CardControl(), mode, card);
				} else {
					CARDS.add(card);
				}
			}
		}, "RF reader");
		reader.setDaemon(true);
		reader.start();
	}

	private synchronized boolean isReader(Thread t) {
		return reader == t;
	}

	/** Closes the reader if t is the thread of its open session. */
	private synchronized boolean close(Thread t) {
		if (reader != t) return false;
		reader = null;
		return true;
	}

	public synchronized RFReturnCode RFClose() {
		if (reader != null) {
			if (reader != Thread.currentThread()) reader.interrupt();
			reader = null;
		}
		return RFReturnCode.SUCCESS;
	}

	public synchronized boolean RFIsConnected() {
		return reader != null;
	}
}
