package org.tortador.db.query;

import java.util.List;

/**
 * 값 대신 쓰이는 SQL 조각과 그 parameter.
 */
public class CustomQuery {

  private String query;

  private List param;

  public CustomQuery(String query, List param) {
    this.query = query;
    this.param = param;
  }

  public String getQuery() {
    return this.query;
  }

  public List getParam() {
    return this.param;
  }
}
