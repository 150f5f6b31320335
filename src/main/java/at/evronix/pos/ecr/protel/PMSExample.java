package at.evronix.pos.ecr.protel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The gateway's part in a program: reads the PMS's messages, each ending with PMS.getDelimiter(),
 * from standard input and writes each answer, ended the same way, to standard output.
 */
public class PMSExample {

	public static void main(String[] args) throws IOException {
		PMS pms = new PMS();
		byte[] delimiter = pms.getDelimiter();
		InputStream in = System.in;
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			message.write(b);
			byte[] m = message.toByteArray();
			if (m.length >= delimiter.length && Arrays.equals(m, m.length - delimiter.length, m.length, delimiter, 0, delimiter.length)) {
				String answer = pms.processInput(new String(m, 0, m.length - delimiter.length, StandardCharsets.UTF_8));
				System.out.write(answer.getBytes(StandardCharsets.UTF_8));
				System.out.write(delimiter);
				System.out.flush();
				message.reset();
			}
		}
		// the PMS's alive timer would keep the program running
		System.exit(0);
	}
}
