package org.tortador.db.query;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CustomQueryHandler {

  /**
   * @return 자동 CUD 를 계속 수행하면 true
   */
  boolean execute(TableData[] datas, HttpServletRequest request, HttpServletResponse response);
}
