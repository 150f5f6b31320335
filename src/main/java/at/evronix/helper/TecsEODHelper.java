package at.evronix.helper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public final class TecsEODHelper {

	private TecsEODHelper() {
	}

	/**
	 * Parses the terminal's detailed end-of-day data, a JSON object or array.
	 * @throws JsonParseException if json is no such document
	 */
	public static JsonElement parseDetailedTecsEODJson(String json) {
		JsonElement details = JsonParser.parseString(json);
		if (!details.isJsonObject() && !details.isJsonArray()) {
			throw new JsonParseException("No end-of-day details: " + json);
		}
		return details;
	}
}
