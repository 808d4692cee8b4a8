/*
 * Stateless singleton that runs JDBC statements on a connection supplied by the caller, and never
 * commits or closes that connection. executeUpdate returns the affected row count. execute streams
 * a result set as XML into an AutoWriteTable. getPrimaryKeys and getColumns read table metadata.
 * Each SQLException is rethrown as IllegalStateException, with the SQL text appended for
 * statements. Statements and result sets are closed in finally blocks.
 */
package org.tortador.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.tortador.data.AutoWriteTable;
import org.tortador.data.SimpleData;

public class QueryExecuter {

  private static final QueryExecuter instance = new QueryExecuter();

  private QueryExecuter() {
  }

  public static QueryExecuter getInstance() {
    return instance;
  }

  public int executeUpdate(Connection conn, String sql, Object[] params) {
    PreparedStatement ps = null;
    try {
      ps = prepare(conn, sql, params);
      return ps.executeUpdate();
    } catch (SQLException e) {
      throw new IllegalStateException(e.getMessage() + " : " + sql, e);
    } finally {
      // The statement is closed whether the update succeeds or fails, so repeated calls do not
      // leak statements on the long-lived per-request connection.
      close(ps, null);
    }
  }

  /**
   * query 결과의 각 row 를 listNm 으로, 전체를 rootNm 으로 감싸서 result 에 쓴다.
   */
  public void execute(Connection conn, String sql, Object[] params, AutoWriteTable result, String rootNm, String listNm) {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = prepare(conn, sql, params);
      // Using execute instead of executeQuery lets DDL and DML pass through here too. Those return
      // false, so only an empty root element is written, as in
      // <tortador_query_result></tortador_query_result>.
      boolean hasRows = ps.execute();
      // The outer element is opened only on the first call, so several queries written into one
      // table share a single document.
      result.start();
      result.open(rootNm);
      if (hasRows) {
        rs = ps.getResultSet();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
          result.open(listNm);
          // JDBC column indexes are 1-based, so the loop runs from 1 to the column count
          // inclusive.
          for (int i = 1; i <= meta.getColumnCount(); i++) {
            // getColumnLabel gives the SQL alias when there is one, so SELECT NAME AS N writes <N>
            // elements. A NULL value becomes an empty element.
            result.add(new SimpleData(meta.getColumnLabel(i), rs.getObject(i)));
          }
          result.close(listNm);
        }
      }
      result.close(rootNm);
    } catch (SQLException e) {
      throw new IllegalStateException(e.getMessage() + " : " + sql, e);
    } finally {
      close(ps, rs);
    }
  }

  public String[] getPrimaryKeys(Connection conn, String schema, String table) {
    List list = new ArrayList();
    ResultSet rs = null;
    try {
      // A null catalog means the catalog is not used to narrow the search. A table without a
      // primary key gives an empty array.
      rs = conn.getMetaData().getPrimaryKeys(null, schema, table);
      while (rs.next()) {
        list.add(rs.getString("COLUMN_NAME"));
      }
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    } finally {
      close(null, rs);
    }
    return (String[])list.toArray(new String[0]);
  }

  public Column[] getColumns(Connection conn, String schema, String table) {
    List list = new ArrayList();
    ResultSet rs = null;
    try {
      DatabaseMetaData meta = conn.getMetaData();
      // A null column-name pattern leaves the column list unfiltered, so every column of the table
      // is returned.
      rs = meta.getColumns(null, schema, table, null);
      while (rs.next()) {
        list.add(new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
      }
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    } finally {
      close(null, rs);
    }
    return (Column[])list.toArray(new Column[0]);
  }

  /**
   * Binds params in order to the ? placeholders, starting at index 1. A null params array binds
   * nothing.
   */
  private PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
    PreparedStatement ps = conn.prepareStatement(sql);
    for (int i = 0; params != null && i < params.length; i++) {
      ps.setObject(i + 1, params[i]);
    }
    return ps;
  }

  /**
   * Closes the result set before its statement, and swallows close errors so they never replace
   * the result or the exception already in flight.
   */
  private void close(Statement stmt, ResultSet rs) {
    try {
      if (rs != null) {
        rs.close();
      }
      if (stmt != null) {
        stmt.close();
      }
    } catch (SQLException e) {
    }
  }
}
