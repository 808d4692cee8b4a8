/*
 * Holds a column's name and its JDBC type code, as QueryExecuter.getColumns reads them from
 * database metadata.
 */
package org.tortador.db;

public class Column {

  private String columnName;

  // java.sql.Types
  private int columnType;

  public Column(String columnName, int columnType) {
    this.columnName = columnName;
    this.columnType = columnType;
  }

  public String getColumnName() {
    return this.columnName;
  }

  public int getColumnType() {
    return this.columnType;
  }
}
