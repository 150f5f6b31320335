/*
 * Builds printer control strings: a fixed two-byte prefix is held in ESCAPE_CHARACTERS, and
 * getString appends a per-code literal for codes 0 to 33, returning an empty string for any other
 * code.
 */
package at.rentatra.wbvmobile.PrinterControl;

// Druckersteuerungszeichen
public final class EscapeSequence {
    /**
     * Created from raw bytes with the platform default charset; every result getString returns for
     * a known code begins with these two characters.
     */
    public static String ESCAPE_CHARACTERS = new String(new byte[]{(byte) 0x1B, (byte) 0x7C});

    // Liefert die Steuersequenz zum übergebenen Code
    static String getString(int code){
        switch (code){
            case 0: return ESCAPE_CHARACTERS + "";
            case 1: return ESCAPE_CHARACTERS + "";
            case 2: return ESCAPE_CHARACTERS + "";
            case 3: return ESCAPE_CHARACTERS + "";
            case 4: return ESCAPE_CHARACTERS + "";
            case 5: return ESCAPE_CHARACTERS + "";
            case 6: return ESCAPE_CHARACTERS + "";
            case 7: return ESCAPE_CHARACTERS + "";
            case 8: return ESCAPE_CHARACTERS + "";
            case 9: return ESCAPE_CHARACTERS + "";
            case 10: return ESCAPE_CHARACTERS + "";
            case 11: return ESCAPE_CHARACTERS + "";
            case 12: return ESCAPE_CHARACTERS + "";
            case 13: return ESCAPE_CHARACTERS + "";
            case 14: return ESCAPE_CHARACTERS + "";
            case 15: return ESCAPE_CHARACTERS + "";
            case 16: return ESCAPE_CHARACTERS + "";
            case 17: return ESCAPE_CHARACTERS + "";
            case 18: return ESCAPE_CHARACTERS + "";
            case 19: return ESCAPE_CHARACTERS + "";
            case 20: return ESCAPE_CHARACTERS + "";
            case 21: return ESCAPE_CHARACTERS + "";
            case 22: return ESCAPE_CHARACTERS + "";
            case 23: return ESCAPE_CHARACTERS + "";
            case 24: return ESCAPE_CHARACTERS + "";
            case 25: return ESCAPE_CHARACTERS + "";
            case 26: return ESCAPE_CHARACTERS + "";
            case 27: return ESCAPE_CHARACTERS + "";
            case 28: return ESCAPE_CHARACTERS + "";
            case 29: return ESCAPE_CHARACTERS + "";
            case 30: return ESCAPE_CHARACTERS + "";
            case 31: return ESCAPE_CHARACTERS + "";
            case 32: return ESCAPE_CHARACTERS + "";
            case 33: return ESCAPE_CHARACTERS + "";
        }
        // Reached for negative codes and codes above 33, so callers get an empty string rather
        // than an exception.
        return "";
    }
}
