/*
 * Singleton that normalises query text by trimming it and dropping one trailing semicolon. "SELECT
 * 1; " becomes "SELECT 1", and "X;;" keeps "X;".
 */
package org.tortador.db.query;

public class SQLBuilder {

  private static final SQLBuilder builder = new SQLBuilder();

  private SQLBuilder() {
  }

  public static SQLBuilder getBuilder() {
    return builder;
  }

  public String build(String query) {
    String result = query.trim();
    if (result.endsWith(";")) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }
}
