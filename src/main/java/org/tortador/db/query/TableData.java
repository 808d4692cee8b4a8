/*
 * Collects everything needed to write one table. This covers its name, an optional data source,
 * key and update columns, JDBC types per column, and three column-oriented ArrayMaps holding the
 * insert, update and delete rows. Row counts come from the longest column in each map. accept
 * hands the whole object to a Convertor.
 */
package org.tortador.db.query;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.tortador.data.ArrayMap;
import org.tortador.util.Convertible;
import org.tortador.util.Convertor;

public class TableData implements Convertible {

  private String tableName;

  // null 이면 Handler 의 Data Source 를 사용한다.
  private String dataSourceName;

  /**
   * Stays null until setPrimaryKeys is called.
   */
  private String[] primaryKeys;

  private String[] updateColumns;

  /**
   * Maps a column name to an Integer type code. It is filled by putColumnType and read back by
   * getColumnType.
   */
  private Map columnTypes = new HashMap();

  private ArrayMap insertData;

  private ArrayMap updateData;

  private ArrayMap deleteData;

  /**
   * All three maps are created up front, so their getters never return null and every size starts
   * at 0.
   */
  public TableData(String tableName) {
    this.tableName = tableName;
    this.insertData = new ArrayMap(tableName);
    this.updateData = new ArrayMap(tableName);
    this.deleteData = new ArrayMap(tableName);
  }

  public String getTableName() {
    return this.tableName;
  }

  public String getDataSourceName() {
    return this.dataSourceName;
  }

  public void setDataSourceName(String dataSourceName) {
    this.dataSourceName = dataSourceName;
  }

  public String[] getPrimaryKeys() {
    return this.primaryKeys;
  }

  public void setPrimaryKeys(String[] primaryKeys) {
    this.primaryKeys = primaryKeys;
  }

  public String[] getUpdateColumns() {
    return this.updateColumns;
  }

  public void setUpdateColumns(String[] updateColumns) {
    this.updateColumns = updateColumns;
  }

  public void putColumnType(String columnName, int sqlType) {
    this.columnTypes.put(columnName, new Integer(sqlType));
  }

  /**
   * @return java.sql.Types, 모르는 column 은 Types.OTHER
   */
  public int getColumnType(String columnName) {
    Integer type = (Integer)this.columnTypes.get(columnName);
    return type == null ? Types.OTHER : type.intValue();
  }

  /**
   * Appends to that column, so values must arrive in row order. addInsert("ID",1),
   * addInsert("ID",2), addInsert("NAME","a") gives 2 rows, and NAME is null on row 1.
   */
  public void addInsert(String columnName, Object value) {
    this.insertData.add(columnName, value);
  }

  public void addUpdate(String columnName, Object value) {
    this.updateData.add(columnName, value);
  }

  public void addDelete(String columnName, Object value) {
    this.deleteData.add(columnName, value);
  }

  /**
   * Returns the live map, so changes made through it, such as a putArray, are seen by anyone who
   * later reads this TableData.
   */
  public ArrayMap getInsertData() {
    return this.insertData;
  }

  public ArrayMap getUpdateData() {
    return this.updateData;
  }

  public ArrayMap getDeleteData() {
    return this.deleteData;
  }

  /**
   * Recomputed on each call from the longest insert column: ID with 2 values and NAME with 1 gives
   * 2.
   */
  public int getInsertSize() {
    return this.insertData.getMaxRowSize();
  }

  public int getUpdateSize() {
    return this.updateData.getMaxRowSize();
  }

  public int getDeleteSize() {
    return this.deleteData.getMaxRowSize();
  }

  public void accept(Convertor convertor) {
    convertor.convert(this);
  }
}
