/*
 * Pins StringHelper's rules: checkReference accepts null and empty, at most 20 characters, and
 * only letters, digits and a listed set of punctuation; maskString replaces a range of characters.
 */
package at.evronix.helper;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringHelperTest {

	@Test
	public void noReferenceIsValid() {
		assertTrue(StringHelper.checkReference(null));
		assertTrue(StringHelper.checkReference(""));
	}

	@Test
	public void referenceHasAtMost20Characters() {
		assertTrue(StringHelper.checkReference("ABCDEFGHIJ0123456789"));
		assertFalse(StringHelper.checkReference("ABCDEFGHIJ0123456789X"));
	}

	@Test
	public void referenceAllowsListedSpecialCharactersOnly() {
		assertTrue(StringHelper.checkReference("-_+*#.()/%!\"$\\=?:,;"));
		assertTrue(StringHelper.checkReference("{[]}~<>|"));
		assertFalse(StringHelper.checkReference("A B"));
		assertFalse(StringHelper.checkReference("Müller"));
		assertFalse(StringHelper.checkReference("a&b"));
	}

	@Test
	public void maskCoversOnlyCharactersTheStringHas() {
		// An end past the string's length is clamped: masking indices 0 to 5 of "abc" gives three
		// stars and nothing more.
		assertEquals("***", StringHelper.maskString("abc", 0, 5, '*'));
	}

	@Test
	public void maskKeepsCharactersOutsideRange() {
		// The end index is exclusive: start 1 and end 4 mask "234", leaving "1***5678".
		assertEquals("1***5678", StringHelper.maskString("12345678", 1, 4, '*'));
	}
}
