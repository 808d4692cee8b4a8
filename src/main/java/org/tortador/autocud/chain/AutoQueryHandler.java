/*
 * Applies insert, update and delete rows sent as form parameters to database tables. execute reads
 * the target tables, and collectData builds a TableData for each one by mapping request names to
 * real columns, checking them against table metadata and filing each row value under its row
 * status. A CustomQueryHandler found through a ClassLocator for the request URI may run first and
 * decide whether automatic processing follows. executeAutoCUD then writes the total count to the
 * result.
 */
package org.tortador.autocud.chain;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tortador.autocud.AutoCUDException;
import org.tortador.autocud.State;
import org.tortador.autocud.conf.Constants;
import org.tortador.autocud.data.DeleteConvertor;
import org.tortador.autocud.data.InsertConvertor;
import org.tortador.autocud.data.UpdateConvertor;
import org.tortador.data.AutoWriteTable;
import org.tortador.data.SimpleData;
import org.tortador.db.Column;
import org.tortador.db.QueryExecuter;
import org.tortador.db.query.CustomQueryHandler;
import org.tortador.db.query.TableData;
import org.tortador.execute.Command;
import org.tortador.execute.CommandChain;
import org.tortador.reflect.ClassLocator;
import org.tortador.reflect.ProcessorLoader;

public class AutoQueryHandler implements Command {
  private ClassLocator classLocator;
  
  private boolean hasClassLocatorSearched = false;
  
  public void execute(CommandChain chain, Object arg) throws Exception {
    State state = (State)arg;
    
    HttpServletRequest request = state.getRequest();
    HttpServletResponse response = state.getResponse();
    
    String[] xrAutoCUDs = request.getParameterValues(Constants.CUD_TABLE);
    if (xrAutoCUDs != null && xrAutoCUDs.length > 0) {
      List list = new ArrayList();
      String[] tmpArray;
      TableData data;
      String dataSourceName, tableName;
      int inx;
      for (int i = 0 ; i < xrAutoCUDs.length ; i++) {
        // Each value may hold several entries split by Constants.REGEX_COMMA; an entry such as
        // ds1:EMP is cut at its first colon into the parameter prefix ds1 and the table EMP, and
        // entries without a colon are ignored.
        tmpArray = xrAutoCUDs[i].split(Constants.REGEX_COMMA);
        for (int j = 0 ; j < tmpArray.length ; j++) {
          if ((inx = tmpArray[j].indexOf(":")) != -1) {
            dataSourceName = tmpArray[j].substring(0, inx);
            tableName = tmpArray[j].substring(inx + 1);
            // Metadata for every table is read through the State's default connection, whatever
            // prefix the entry carries.
            data = new TableData(tableName);
            // PRIMARY KEYS 와 UPDATE COLUMNS 이름의 실제 DB colunm 이름의 MAPPING 정보를 Map에 저장한다.
            collectData(state.getConnection(), request, data, dataSourceName);
            list.add(data);
          }
        }
      }

      TableData[] datas = (TableData[])list.toArray(new TableData[0]);
      CustomQueryHandler handler = getCustomQueryHandler(state.getConfiguration().getServletContext(),
                    request.getRequestURI());
      // With no custom handler the automatic CUD always runs; with one, it runs only when that
      // handler's execute returns true. In both cases the chain continues.
      if (handler == null || handler.execute(datas, request, response)) {
        // 규격화된 데이터의 자동 CUD 처리 수행
        executeAutoCUD(state, datas);
      }
    }
    
    chain.doNext(chain, arg);
  }
  
  /**
   * Tables are handled in request order; inside each table, deletes run before updates and updates
   * before inserts, each only when that kind has rows and each on the connection for the table's
   * data source name. The convertor counts are summed, so counts of 2 from deletes and 1 from
   * updates give upd_cnt 3, and the value is written even when it is 0.
   */
  protected void executeAutoCUD(State state, TableData[] tables) throws AutoCUDException {
    int updCnt = 0;
    TableData table;
    DeleteConvertor deleteConvertor;
    UpdateConvertor updateConvertor;
    InsertConvertor insertConvertor;
    Connection conn;
    for (int i = 0; i < tables.length; i++) {
      table = tables[i];
      conn = state.getConnection(table.getDataSourceName());

      if (table.getDeleteSize() > 0) {
        deleteConvertor = new DeleteConvertor(conn);
        table.accept(deleteConvertor);
        updCnt += deleteConvertor.getUpdCnt();
      }
      
      if (table.getUpdateSize() > 0) {
        updateConvertor = new UpdateConvertor(conn);
        table.accept(updateConvertor);
        updCnt += updateConvertor.getUpdCnt();
      }

      if (table.getInsertSize() > 0) {
        insertConvertor = new InsertConvertor(conn);
        table.accept(insertConvertor);
        updCnt += insertConvertor.getUpdCnt();
      }
    }

    AutoWriteTable result = state.getResult();
    result.start();
    result.add(new SimpleData("upd_cnt", new Integer(updCnt)));
  }
  
  /**
   * The prefix is the text before the colon in the table entry and begins every parameter name
   * read here. Any unknown mapped column throws before any SQL runs for the request.
   */
  protected void collectData(Connection conn, HttpServletRequest request, TableData data, String dataSourceName) throws AutoCUDException {
    QueryExecuter qryExe = QueryExecuter.getInstance();
    // 수행할 작업을 결정하기 위해 Column 정보를 임시 보관한다.
    // Key : 화면에서 요청시 들어오는 요청 Column 이름, Value: DB Column 이름
    Map cMap = new HashMap();
    Column[] columns = null;
    String[] tmpArray;
    // Primay Key 작업
    setColumnMap(cMap, request.getParameter(dataSourceName + Constants.CUD_TABLEKEY));
    Collection coll = cMap.values();
    if (coll != null && coll.size() > 0) {
      tmpArray = (String[])coll.toArray(new String[0]);
      data.setPrimaryKeys(tmpArray);
    } else {
      tmpArray = qryExe.getPrimaryKeys(conn, null, data.getTableName());
      data.setPrimaryKeys(tmpArray);
    }

    // UPDATE COLUMNS Keys 정보 설정
    Map uMap = new HashMap();
    String updColumnKeys = request.getParameter(dataSourceName + Constants.CUD_COLUMNS);
    if (updColumnKeys != null) {
      // A lone * maps every table column to its own name and records its type here, so the later
      // metadata lookup is skipped.
      if (updColumnKeys.trim().equals("*")) {
        // 모든 Column을 사용하는 것으로 설정
        columns = qryExe.getColumns(conn, null, data.getTableName());
        List list = new ArrayList();
        for (int i = 0; i < columns.length; i++) {
          list.add(columns[i].getColumnName());
          cMap.put(columns[i].getColumnName(), columns[i].getColumnName());
          // Column의 데이터 타입 저장
          data.putColumnType(columns[i].getColumnName(), columns[i].getColumnType());
        }
        tmpArray = (String[])list.toArray(new String[0]);
        data.setUpdateColumns(tmpArray);
      } else {
        setColumnMap(uMap, updColumnKeys);
        coll = uMap.values();
        if (coll != null && coll.size() > 0) {
          tmpArray = (String[])coll.toArray(new String[0]);
          data.setUpdateColumns(tmpArray);
        }
      }

      // Update mappings are merged after the key mappings, so a request name used in both ends up
      // pointing at its update column.
      cMap.putAll(uMap);
    }

    // 전체 테이블 Column 정보를 얻지 않은 경우 사용
    if (columns == null) {
      // 테이블 Column에 대한 데이터 타입 저장
      columns = qryExe.getColumns(conn, null, data.getTableName());
      for (int i = 0; i < columns.length; i++) {
        data.putColumnType(columns[i].getColumnName(), columns[i].getColumnType());
      }
    }

    // 요청된 Column 이름은 SQL 에 그대로 들어가므로 테이블의 실제 Column 이어야 한다.
    Iterator names = cMap.values().iterator();
    while (names.hasNext()) {
      String name = (String)names.next();
      // hasColumn ignores case, so the check passes for emp_no against a metadata name EMP_NO.
      if (!hasColumn(columns, name)) {
        throw new AutoCUDException("Column is not exists. " + data.getTableName() + "." + name);
      }
    }

    // One status per row; the first character after trimming picks insert, update or delete. With
    // no status values, no row data is collected at all.
    String[] namedStatuses = request.getParameterValues(dataSourceName + Constants.CUD_TYPE);

    Iterator iter = cMap.keySet().iterator();
    String inputColumnName, outputColumnName;
    String[] namedValues, pks;
    pks = data.getPrimaryKeys();
    while (namedStatuses != null && iter.hasNext()) {
      inputColumnName = (String)iter.next();
      outputColumnName = (String)cMap.get(inputColumnName);
      // Values come from prefix plus request name, so the name empNo under prefix ds1 reads
      // parameter ds1empNo. Value i takes status i, so a column must not send more values than
      // there are statuses, and a blank status makes charAt throw.
      namedValues = request.getParameterValues(dataSourceName + inputColumnName);
      for (int i = 0 ; namedValues != null && i < namedValues.length ; i++) {
        add(data, outputColumnName, namedValues[i], namedStatuses[i].trim().charAt(0));
      }
      
      // For key columns, the values sent under the request name plus ORIGINAL_APPENDIX are filed
      // under the column name plus the same suffix, paired with the same row statuses.
      if (hasIn(pks, outputColumnName)) {
        // 먼저 __origin이 붙은 named parameter가 있는지 확인하고 없는 경우는 로직을 수행하지 않는다.
        String[] originParameterValues = request.getParameterValues(dataSourceName + inputColumnName + Constants.ORIGINAL_APPENDIX);
        if (originParameterValues == null || originParameterValues.length == 0) {
          continue;
        }
        
        // 전달된 parameter 갯수는 namedValues, namedStatuses 2개의 parameter와 갯수가 동일하다.
        for (int i = 0; i < originParameterValues.length; i++) {
          add(data, outputColumnName + Constants.ORIGINAL_APPENDIX, originParameterValues[i], namedStatuses[i].trim().charAt(0));
        }
      }
    }
  }

  /**
   * The searched flag is set only after the locator loads or when no locator class is configured,
   * so a failed load throws and is tried again on the next request. Returns null when there is no
   * locator, when the locator gives a blank class name for this URI, or when the loaded object is
   * not a CustomQueryHandler; a class that loads as null throws, and runtime exceptions are
   * wrapped.
   */
  protected CustomQueryHandler getCustomQueryHandler(ServletContext application, String requestId) throws AutoCUDException {
    CustomQueryHandler result = null;

    if (!hasClassLocatorSearched) {
      String name = application.getInitParameter(Constants.CUSTOM_QUERY_LOCATOR_CLASS);
      if (name != null) {
        classLocator = (ClassLocator)ProcessorLoader.getInstance(name);
        if (classLocator == null) {
          throw new AutoCUDException("ClassLocator can not be loaded. " + name);
        }
      }
      hasClassLocatorSearched = true;
    }

    try {
      if (classLocator == null) {
        return result;
      }

      String className = classLocator.getClassName(requestId);
      if (className == null || "".equals(className.trim())) {
        return result;
      }

      Object object = ProcessorLoader.getInstance(className);
      if (object == null) {
        throw new AutoCUDException("CustomQueryHandler can not be loaded. " + className);
      }
      if (object instanceof CustomQueryHandler) {
        result = (CustomQueryHandler)object;
        return result;
      }
    } catch (RuntimeException e) {
      throw new AutoCUDException(e);
    }

    return result;
  }

  /**
   * Status characters other than the three CUD constants match no case and are dropped.
   */
  private void add(TableData data, String columnName, String value, char crudType) {
    switch (crudType) {
      case Constants.CUD_TYPE_INSERT :
        data.addInsert(columnName, value);
        break;
      case Constants.CUD_TYPE_UPDATE :
        data.addUpdate(columnName, value);
        break;
      case Constants.CUD_TYPE_DELETE :
        data.addDelete(columnName, value);
        break;
    }
  }
  
  /**
   * Exact, case-sensitive match; a null or empty array gives false.
   */
  protected boolean hasIn(String[] strs, String value) {
    boolean result = false;
    if (strs == null || strs.length <= 0) {
      return result;
    }
    
    for (int i = 0 ; i < strs.length ; i++) {
      if (strs[i].equals(value)) {
        return true;
      }
    }
    
    return result;
  }

  /**
   * Ignores case, unlike hasIn; columns must not be null.
   */
  protected boolean hasColumn(Column[] columns, String name) {
    for (int i = 0 ; i < columns.length ; i++) {
      if (columns[i].getColumnName().equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Fills the map with request-name-to-column-name pairs; entries without a colon are skipped, a
   * repeated request name keeps its last column, and null input leaves the map unchanged.
   */
  protected void setColumnMap(Map map, String keys) {
    if (keys == null) {
      return;
    }
    String[] pairs = keys.split(Constants.REGEX_COMMA);
    String[] pair;
    for (int i = 0 ; i < pairs.length ; i++) {
      if (pairs[i].indexOf(":") != -1) {
        pair = pairs[i].split(Constants.REGEX_COLON);
        map.put(pair[0], pair[1]);
      }
    }
  }
}
