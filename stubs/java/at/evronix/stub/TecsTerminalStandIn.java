// Stand-in for the payment terminal, a device that can't be had here: it listens on a loopback
// port (plain TCP, or TLS with a given key store) and answers TecsClient's request records itself.
package at.evronix.stub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A payment terminal for one terminal id and password: it approves payments with the one card it
 * holds, cancels the transactions it approved and totals those of its batch.
 */
public class TecsTerminalStandIn implements Closeable {

	/** masked PAN_YYMM, valid to December three years on */
	private static final String CARD = String.format("411111XXXXXX1111_%02d12", (Calendar.getInstance().get(Calendar.YEAR) + 3) % 100);

	private static final class Tx {
		final boolean credit, booked;
		final long cents;
		boolean cancelled;

		Tx(boolean credit, boolean booked, long cents) {
			this.credit = credit;
			this.booked = booked;
			this.cents = cents;
		}
	}

	private final ServerSocket server;
	private final String tid, password;
	/** the approved transactions by their id without leading zeros */
	private final Map<String, Tx> approved = new HashMap<>();
	/** the transactions since the last close of the batch */
	private final List<Tx> batch = new ArrayList<>();
	private Tx lastPurchase;
	private int stan;

	/** port 0 takes a free port */
	public TecsTerminalStandIn(int port, String tid, String password) throws IOException {
		this(port, tid, password, null, null);
	}

	/** With a key store (JKS or PKCS12, the key under the store's password) it speaks TLS. */
	public TecsTerminalStandIn(int port, String tid, String password, File keyStore, char[] storePassword) throws IOException {
		this.tid = String.format("%08d", Long.parseLong(tid));
		this.password = password;
		ServerSocketFactory factory = ServerSocketFactory.getDefault();
		if (keyStore != null) {
			try {
				KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keys.init(KeyStore.getInstance(keyStore, storePassword), storePassword);
				SSLContext tls = SSLContext.getInstance("TLS");
				tls.init(keys.getKeyManagers(), null, null);
				factory = tls.getServerSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		server = factory.createServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					daemon(() -> serve(s));
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "terminal stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	/** Answers each record of the connection (4-digit length first) with one record, in one write. */
	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] head = new byte[4];
				try {
					in.readFully(head);
				} catch (EOFException e) {
					return;
				}
				byte[] body = new byte[Integer.parseInt(new String(head, StandardCharsets.ISO_8859_1)) - 4];
				in.readFully(body);
				out.write(answer(new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
		} catch (IOException | RuntimeException e) {
			// the client went away or sent no record
		}
	}

	/** The answer to a request record given without its length. */
	private synchronized String answer(String r) {
		String id = r.substring(0, 20), type = r.substring(20, 24), cardData = r.substring(40, 80).trim();
		long cents = Long.parseLong(r.substring(84, 95));
		boolean preauth = r.charAt(453) == '4';
		String answerType = "9000", code = "0000", text = "OK", data = "";
		Tx tx = null;
		if (!r.substring(98, 106).equals(tid) || !r.substring(188, 196).trim().equals(password)) {
			code = "1001";
			text = "WRONG TERMINAL ID OR PASSWORD";
		} else switch (type) {
		case "1000": case "1001": case "1002": case "1004": // purchase (with tip) or preauthorisation, capture, refund
			tx = new Tx(type.equals("1004"), !preauth, cents);
			approved.put(id.replaceFirst("^0+", ""), tx);
			batch.add(tx);
			if (type.compareTo("1002") < 0 && !preauth) lastPurchase = tx;
			text = "APPROVED";
			break;
		case "1003": case "2002": // cancellation of the transaction TXID<id>; abort of the last purchase
			tx = type.equals("2002") ? lastPurchase : approved.get(cardData.replaceFirst("^TXID0*", ""));
			if (tx == null || tx.cancelled) {
				tx = null;
				code = "1002";
				text = "NO SUCH TRANSACTION";
			} else {
				tx.cancelled = true;
				text = "APPROVED";
			}
			break;
		case "3000": // batch totals (EOD=INFO) or close of the batch
			long[] t = new long[4];
			for (Tx b : batch) {
				if (b.booked && !b.cancelled) {
					t[b.credit ? 0 : 2]++;
					t[b.credit ? 1 : 3] += b.cents;
				}
			}
			data = "EOD=TOTAL:" + t[0] + ":" + t[1] + ":" + t[2] + ":" + t[3] + ";";
			if (!r.substring(196, 446).startsWith("EOD=INFO")) batch.clear();
			break;
		// TecsClient reads on until an answer of type 9000 or of one of these
		case "2000": case "3001": case "4002": // status, reconciliation, connection status
			answerType = type;
			break;
		case "2001": case "4000": case "4001": // system menu, diagnosis, restart
			break;
		default:
			code = "1003";
			text = "NOT SUPPORTED";
		}
		boolean withCard = tx != null && !type.equals("2002");
		String record = id + answerType + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
				+ pad(withCard ? String.format("%06d", ThreadLocalRandom.current().nextInt(1000000)) : "", 9) + code
				+ pad(text, 80) + pad("", 2) + pad(withCard ? CARD : "", 40) + pad(withCard ? "DEMO ACQUIRER;VISA" : "", 40)
				+ pad("", 56) + (withCard ? String.format("%06d", ++stan) : pad("", 6)) + pad("", 9) + pad(data, 250)
				+ pad("", 235) + pad(withCard ? "AID:A0000000031010;PIN" : "", 100) + pad("", 120);
		return String.format("%04d", record.length() + 4) + record;
	}

	private static String pad(String s, int width) {
		return String.format("%-" + width + "s", s);
	}

	/** Runs the stand-in: port terminal-id password [key-store store-password]. */
	public static void main(String[] a) throws Exception {
		if (a.length != 3 && a.length != 5) {
			System.err.println("usage: TecsTerminalStandIn port terminal-id password [key-store store-password]");
			System.exit(2);
		}
		TecsTerminalStandIn t = new TecsTerminalStandIn(Integer.parseInt(a[0]), a[1], a[2],
				a.length == 5 ? new File(a[3]) : null, a.length == 5 ? a[4].toCharArray() : null);
		System.out.println("Terminal stand-in for " + a[1] + " on port " + t.getPort());
		Thread.currentThread().join();
	}
}
