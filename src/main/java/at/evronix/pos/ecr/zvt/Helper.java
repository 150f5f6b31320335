package at.evronix.pos.ecr.zvt;

public final class Helper {

	private Helper() {
	}

	/**
	 * An amount in cents written as BCD digits, e.g. "000000001250", in currency units (12.5).
	 * @throws NumberFormatException if bcd holds anything but (at most 18) digits
	 */
	public static double bcdAmountToDouble(String bcd) {
		String digits = bcd.trim();
		if (!digits.matches("\\d{1,18}")) {
			throw new NumberFormatException("Not a BCD amount: " + bcd);
		}
		return Long.parseLong(digits) / 100.0;
	}
}
