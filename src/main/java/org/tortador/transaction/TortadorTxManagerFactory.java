/*
 * Per-thread connection registry. getConnection opens at most one connection per JNDI data source
 * name for the current thread, with auto-commit off. end commits or rolls back all of them with
 * the same outcome, then closes them. This holds only if end is called once when the request is
 * done, as AutoCUDFilter does in a finally block.
 */
package org.tortador.transaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * 요청 Thread 마다 Data Source 이름별로 auto-commit 이 꺼진 connection 을 하나씩 연다.
 */
public class TortadorTxManagerFactory {

  private static final ThreadLocal connections = new ThreadLocal();

  private TortadorTxManagerFactory() {
  }

  public static Connection getConnection(String name) {
    Map map = (Map)connections.get();
    if (map == null) {
      connections.set(map = new HashMap());
    }
    Connection conn = (Connection)map.get(name);
    if (conn == null) {
      try {
        // Names are looked up under java:comp/env, so "jdbc/app" resolves to
        // "java:comp/env/jdbc/app".
        DataSource ds = (DataSource)new InitialContext().lookup("java:comp/env/" + name);
        conn = ds.getConnection();
        // The connection is stored before setAutoCommit is called, so if that call fails, the
        // connection is still in the map and end will close it.
        map.put(name, conn);
        conn.setAutoCommit(false);
      } catch (Exception e) {
        throw new IllegalStateException("Can not get connection of " + name, e);
      }
    }
    return conn;
  }

  /**
   * Thread 의 모든 connection 을 commit 하거나 rollback 하고 닫는다.
   */
  public static void end(boolean commit) {
    Map map = (Map)connections.get();
    // Clearing the ThreadLocal first means a pooled thread starts its next request with no map,
    // even if committing below throws.
    connections.remove();
    if (map == null) {
      return;
    }
    SQLException error = null;
    for (Iterator iter = map.values().iterator(); iter.hasNext();) {
      Connection conn = (Connection)iter.next();
      try {
        // The inner finally closes each connection even when commit or rollback fails. The outer
        // catch keeps the loop going, so one failure does not leave the other connections open.
        try {
          if (commit) {
            conn.commit();
          } else {
            conn.rollback();
          }
        } finally {
          conn.close();
        }
      } catch (SQLException e) {
        // Only the last SQLException is kept, and it is rethrown after every connection has been
        // handled.
        error = e;
      }
    }
    if (error != null) {
      throw new IllegalStateException(error);
    }
  }
}
