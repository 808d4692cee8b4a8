/*
 * Static string helpers for splitting lists and turning object arrays into strings.
 */
package org.tortador.util;

public class TextUtil {

  private TextUtil() {
  }

  /**
   * Splits on a regex and trims each piece, so "id:ID, name:NAME" split on "," gives "id:ID" and
   * "name:NAME". String.split drops trailing empty strings.
   */
  public static String[] trimAndSplit(String text, String regex) {
    String[] result = text.split(regex);
    for (int i = 0; i < result.length; i++) {
      result[i] = result[i].trim();
    }
    return result;
  }

  /**
   * Answers an empty array for a null input, and keeps null elements as null.
   */
  public static String[] getObjectToStringArray(Object[] objs) {
    if (objs == null) {
      return new String[0];
    }
    String[] result = new String[objs.length];
    for (int i = 0; i < objs.length; i++) {
      result[i] = objs[i] == null ? null : objs[i].toString();
    }
    return result;
  }
}
