/*
 * Pads or truncates strings to a fixed width by taking prefixes of one long space string. It also
 * repeats strings and tests "a==b" or "a!=b" text case-insensitively.
 */
package at.rentatra.wbvmobile.Utils;

import android.util.Log;

public class StringUtils {

  /**
   * All padding is cut from this string, so a fill longer than it makes substring throw.
   */
  static String SPACE_DUMMY =    "                                                                                                                                                                                                                                                                    ";


  public static String  padLeft(String  value, int maxLen) {
    int charsToFill = 0;
    int valueLen = value.length();

    if (valueLen >= maxLen)
    {
      // In all three pad methods, an overlong value keeps its first maxLen characters.
      return value.substring(0, maxLen );
    }
    else
    {
      charsToFill = maxLen - valueLen;
      return SPACE_DUMMY.substring(0, charsToFill ) + value;
    }

  }

  public static String padRight (String value, int maxLen) {
    int charsToFill = 0;
    int valueLen = value.length();

    if (valueLen >= maxLen)
    {
      return value.substring(0, maxLen );
    }
    else
    {
      charsToFill = maxLen - valueLen;
      return value + SPACE_DUMMY.substring(0, charsToFill );
    }

  }

  public static String padCenter (String value, int maxLen) {
    int charsToFill = 0;
    int valueLen = value.length();

    if (valueLen >= maxLen)
    {
      return value.substring(0, maxLen );
    }
    else
    {
      charsToFill = maxLen - valueLen;
      // "abc" at width 8 needs 5 fill characters: 2 trailing and 3 leading spaces, giving "   abc
      // ". An odd fill puts the extra space first.
      String lastPart = SPACE_DUMMY.substring(0, (int) Math.floor (charsToFill / 2 ) );
      String firstPart = lastPart;
      if (charsToFill % 2 == 1)
      {
        firstPart += " ";
      }
      return firstPart + value  + lastPart;
    }

  }

  public static String repeat (String value, int count) {
     String result = "";

    for (int i = 1; i <= count; i++) {
      result += value;
    }
    return result;

  }

  public static boolean evaluateExpression (String expression) {
    try {

      String[] compareParts;

      // indexOf > 0 needs text before the operator, so "==a" returns false. "==" is tested first
      // and split only once, so "a==b==c" compares "a" with "b==c". Operands are not trimmed.
      if (expression.indexOf("==") >  0)
      {
        compareParts = expression.split("==", 2);
        return compareParts[0].toLowerCase().equals(compareParts[1].toLowerCase());
      }

      if (expression.indexOf("!=") >  0)
      {
        compareParts = expression.split("!=", 2);
        return !compareParts[0].toLowerCase().equals(compareParts[1].toLowerCase());
      }


    } catch (Exception ex) {
      Log.e("StringUtils.evaluateExpression", ex.getMessage());
    }
    return false;

  }


}
