// Stand-in for the SmartPOS device's SDK, which no registry serves; a device build uses the SDK's jar instead.
package at.tecs.smartpos.utils;

public final class ByteUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ByteUtil() {
	}

	/** The bytes as lower-case hex without separators, e.g. {0x0A, 0x1F} gives "0a1f". */
	public static String bytes2HexStr_2(byte[] bytes) {
		if (bytes == null) return "";
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			hex[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
			hex[2 * i + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(hex);
	}
}
