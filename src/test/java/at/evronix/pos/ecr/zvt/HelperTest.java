/*
 * Checks that bcdAmountToDouble reads a cent string as currency units and that a minus sign throws
 * NumberFormatException.
 */
package at.evronix.pos.ecr.zvt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelperTest {

	@Test
	public void bcdCentsBecomeCurrencyUnits() {
		assertEquals(12.5, Helper.bcdAmountToDouble("000000001250"), 0);
	}

	@Test(expected = NumberFormatException.class)
	public void rejectsNonDigits() {
		Helper.bcdAmountToDouble("-00000001250");
	}
}
