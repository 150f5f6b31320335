/*
 * Checks that parseDetailedTecsEODJson returns the parsed Gson tree with nested arrays intact, and
 * throws JsonParseException for text that is no JSON document.
 */
package at.evronix.helper;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import org.junit.Test;

public class TecsEODHelperTest {

	@Test
	public void parsesNestedDetails() {
		JsonElement eod = TecsEODHelper.parseDetailedTecsEODJson("{\"brands\":[{\"name\":\"VISA\",\"count\":3}]}");
		assertEquals(3, eod.getAsJsonObject().getAsJsonArray("brands").get(0).getAsJsonObject().get("count").getAsInt());
	}

	@Test(expected = JsonParseException.class)
	public void rejectsTextThatIsNoDocument() {
		// Plain text is rejected rather than returned as a JSON string value.
		TecsEODHelper.parseDetailedTecsEODJson("EOD failed");
	}
}
