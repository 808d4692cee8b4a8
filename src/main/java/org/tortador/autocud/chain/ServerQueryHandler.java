/*
 * Runs a named query stored in a query file under the State's query directory, binding its named
 * parameters from request values and writing the rows into the shared result. Requests without the
 * query file parameter pass straight on. The looping and binding work the same way as in
 * ClientQueryHandler; only the source of the SQL text differs.
 */
package org.tortador.autocud.chain;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.tortador.autocud.AutoCUDException;
import org.tortador.autocud.State;
import org.tortador.autocud.conf.Constants;
import org.tortador.data.ArrayMap;
import org.tortador.data.AutoWriteTable;
import org.tortador.db.QueryExecuter;
import org.tortador.db.QueryFileCache;
import org.tortador.db.query.SQL;
import org.tortador.db.query.SQLBuilder;
import org.tortador.execute.Command;
import org.tortador.execute.CommandChain;
import org.tortador.util.TextUtil;

public class ServerQueryHandler implements Command {

  public void execute(CommandChain chain, Object arg) throws Exception {
    State state = (State)arg;
    
    HttpServletRequest request = state.getRequest();
    
    // query를 실행한다.
    String queryInfo = request.getParameter(Constants.QUERY_FILE_PARAM);
    // tortador_query_file 파라미터를 가지고 있으면,
    // query 파일을 조회해서 수행한다.
    if (queryInfo == null || "".equals(queryInfo.trim())) {
      chain.doNext(chain, arg);
    } else {
      String rootNm = request.getParameter(Constants.MASTER_NODE_PARAM);
      if (rootNm == null) {
        rootNm = Constants.TORTADOR_QUERY_RESULT;
      }
      String listNm = request.getParameter(Constants.LOOP_NODE_PARAM);
      if (listNm == null) {
        listNm = Constants.TORTADOR_QUERY_RESULT_LOOP;
      }
      // query 파일이름과 ID를 분리한다.
      if (queryInfo.indexOf(".") == -1) {
        throw new AutoCUDException("tortador_query_file's format is [query file name].[query id] : " + queryInfo);
      }
      String[] tmpStrArray = TextUtil.trimAndSplit(queryInfo, "[.]");
      String queryDir = state.getQueryDir();

      QueryExecuter qryExe = QueryExecuter.getInstance();
      SQLBuilder sqlBuilder = SQLBuilder.getBuilder();
      // A new QueryFileCache is built from the query directory on every request.
      QueryFileCache queryService = new QueryFileCache(queryDir);

      SQL queryObj = null;
      AutoWriteTable result = null;

      Connection conn = state.getConnection();
      queryObj = queryService.getQuery(tmpStrArray[0], tmpStrArray[1]);

      // A missing query throws before getResult, so on this path the response writer is never
      // taken.
      if (queryObj == null) {
        throw new AutoCUDException("Query File is not exists." + queryInfo);
      }
      
      result = state.getResult();
      
      // named parameter 추출
      String[] namedParameters = queryObj.getNames();
      // The buffer is named after the query file; the rows then run once per index below maxParam,
      // skipping any name that has no value at that index.
      ArrayMap bufMap = new ArrayMap(tmpStrArray[0]);
      for (int i = 0 ; i < namedParameters.length ; i++) {
        bufMap.putArray(namedParameters[i], TextUtil.getObjectToStringArray(request.getParameterValues(namedParameters[i])));
      }
      
      int maxParam = bufMap.getMaxRowSize();
      List list = new ArrayList();

      String query;

      if (namedParameters.length == 0) {
        query = sqlBuilder.build(queryObj.toText());
        qryExe.execute(conn, query, null, result, rootNm, listNm);
      } else {
        Object tmp;
        for (int i = 0 ; i < maxParam ; i++) {
          list.clear();
          queryObj.clearParam();
          for (int j = 0 ; j < namedParameters.length ; j++) {
            tmp = bufMap.get(namedParameters[j], i);
            if (tmp != null) {
              queryObj.setValue((short) 0, namedParameters[j], tmp);
              list.add(tmp);
            }
          }
          query = sqlBuilder.build(queryObj.toText());
          qryExe.execute(conn, query, list.toArray(), result, rootNm, listNm);
        }
      }

      chain.doNext(chain, arg);
    }
  }
}
