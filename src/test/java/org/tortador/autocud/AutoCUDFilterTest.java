/*
 * Integration tests that start the web application from src/main/webapp in embedded Jetty on a
 * free port and post URL-encoded forms to it. A catch-all servlet answers "passed", so "200
 * passed" means the filter let the request through, while other answers are XML or error text
 * written by the filter. All tests share one server started once for the class, so each test
 * creates tables with its own names. Locator and Custom are plugged in through a context init
 * parameter to exercise the custom query hook.
 */
package org.tortador.autocud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tortador.autocud.conf.Constants;
import org.tortador.autocud.util.AutoCUDDataMapper;
import org.tortador.data.ArrayMap;
import org.tortador.db.query.CustomQuery;
import org.tortador.db.query.CustomQueryHandler;
import org.tortador.db.query.TableData;
import org.tortador.reflect.ClassLocator;

/**
 * Starts the web application in embedded Jetty and posts forms to it.
 */
public class AutoCUDFilterTest {

  private static Server server;

  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 asks for any free port; the port actually bound is read back after start to build
    // base.
    server = new Server(0);
    // Adding Jetty's Env and Plus configurations after FragmentConfiguration enables the webapp's
    // JNDI resources, which TortadorTxManagerFactory looks up under java:comp/env.
    Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
        "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
    WebAppContext context = new WebAppContext("src/main/webapp", "/");
    // Parent-first loading makes the webapp use the classes on the test classpath, so the Locator
    // and Custom named by class name are the ones defined here.
    context.setParentLoaderPriority(true);
    // The locator decides, per request path, which CustomQueryHandler class applies.
    context.setInitParameter(Constants.CUSTOM_QUERY_LOCATOR_CLASS, Locator.class.getName());
    // Mapped to "/" so that any POST the filter passes on is answered with "passed".
    context.addServlet(new ServletHolder(new HttpServlet() {
      protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.getWriter().print("passed");
      }
    }), "/");
    server.setHandler(context);
    server.start();
    base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /** Posts name, value pairs; answers the status and the body. */
  private static String post(String path, String[] form) throws IOException {
    StringBuffer body = new StringBuffer();
    // form holds alternating names and values, so a name repeats once per row. {"ID","1","ID","2"}
    // sends ID=1&ID=2&.
    for (int i = 0; i < form.length; i += 2) {
      body.append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8")).append('&');
    }
    HttpURLConnection con = (HttpURLConnection)new URL(base + path).openConnection();
    con.setDoOutput(true);
    con.getOutputStream().write(body.toString().getBytes("UTF-8"));
    int status = con.getResponseCode();
    // getInputStream throws for error statuses, so the error stream is read instead to check the
    // 500 message text.
    InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
    // The \A delimiter makes Scanner return the whole body as one token; an empty body gives no
    // token, and then an empty string is used.
    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
    // Answers the status and the body separated by a space, such as "200 passed" or "500 ...".
    return status + " " + (scanner.hasNext() ? scanner.next() : "");
  }

  private static String query(String sql) throws IOException {
    // tortador_query_body carries the SQL text; further pairs in a form supply values for its
    // #name# parameters.
    return post("/", new String[] {"tortador_query_body", sql});
  }

  @Test
  public void passesOtherRequestsDownTheChain() throws IOException {
    assertEquals("200 passed", post("/", new String[] {"name", "value"}));
    // A blank query body is passed on, like a form that carries none of the filter's parameters.
    assertEquals("200 passed", query(" "));
  }

  @Test
  public void clientQueryRunsOncePerValueRow() throws IOException {
    // A statement with no result set still yields the empty result element.
    assertEquals("200 <root><tortador_query_result></tortador_query_result></root>",
        query("CREATE TABLE CQ (ID INT, NAME VARCHAR(20))"));
    // the second row has no NAME: its parameter becomes NULL
    post("/", new String[] {"tortador_query_body", "INSERT INTO CQ VALUES (#ID#, #NAME#)", "ID", "1", "ID", "2", "NAME", "a"});
    // ID is sent twice, so the query runs once per ID value. Each run is wrapped in master_node
    // "m", with its rows in loop_node "r", and the NULL name from the second row prints as
    // <NAME/>.
    assertEquals("200 <root><m><r><NAME>a</NAME></r></m><m><r><NAME/></r></m></root>",
        post("/", new String[] {"tortador_query_body", "SELECT NAME FROM CQ WHERE ID = #ID#;", "ID", "1", "ID", "2",
            "master_node", "m", "loop_node", "r"}));
  }

  @Test
  public void serverQueryRunsTheQueryFile() throws IOException {
    query("CREATE TABLE EMP (ID INT PRIMARY KEY, NAME VARCHAR(40), SAL DECIMAL(10,2), HIRED DATE)");
    query("INSERT INTO EMP VALUES (1, 'Kim', 3000, DATE '2020-03-01'), (2, 'Lee', 2500, NULL)");
    // emp.byName names query byName in the emp query file, and NAME binds its #NAME# parameter.
    // Rows use the default element names tortador_query_result and list, DECIMAL(10,2) prints
    // 2500.00, and the NULL date becomes <HIRED/>.
    assertEquals("200 <root><tortador_query_result><list><ID>2</ID><NAME>Lee</NAME><SAL>2500.00</SAL><HIRED/></list>"
        + "</tortador_query_result></root>", post("/", new String[] {"tortador_query_file", "emp.byName", "NAME", "Lee"}));

    // Without a dot, the name cannot be split into file and id, so the answer is 500 with the
    // expected format.
    String answer = post("/", new String[] {"tortador_query_file", "empbyName"});
    assertTrue(answer, answer.startsWith("500 ") && answer.contains("[query file name].[query id] : empbyName"));
    // An id missing from an existing query file is reported as a failure too.
    answer = post("/", new String[] {"tortador_query_file", "emp.unknown"});
    assertTrue(answer, answer.startsWith("500 ") && answer.contains("Query File is not exists.emp.unknown"));
  }

  @Test
  public void autoCUDWritesInsertUpdateAndDeleteRows() throws IOException {
    query("CREATE TABLE AC (ID INT PRIMARY KEY, NAME VARCHAR(20))");
    query("INSERT INTO AC VALUES (1, 'a'), (2, 'b'), (3, 'c')");
    assertEquals("200 <root><upd_cnt>3</upd_cnt></root>", post("/", new String[] {"XRAUTOCUD", "t:AC",
        "tPRIMARYKEYS", "id:ID", "tUPDATECOLUMNS", "name:NAME",
        "tCRUDTYPE", "I", "tCRUDTYPE", "U", "tCRUDTYPE", "D", "tCRUDTYPE", "R",
        "tid", "4", "tid", "1", "tid", "2", "tid", "3",
        "tid__origin", "", "tid__origin", "1", "tid__origin", "2", "tid__origin", "3",
        "tname", "d", "tname", "A", "tname", "b", "tname", "x"}));
    // a column name that is not one of the table's goes into no SQL
    String answer = post("/", new String[] {"XRAUTOCUD", "t:AC", "tPRIMARYKEYS", "id:ID", "tUPDATECOLUMNS", "name:NAME=NAME",
        "tCRUDTYPE", "U", "tid", "1", "tid__origin", "1", "tname", "z"});
    assertTrue(answer, answer.startsWith("500 ") && answer.contains("Column is not exists. AC.NAME=NAME"));
    // Row 1 still reads "A" rather than "z", so the rejected post changed nothing. Row 2 is gone,
    // and row 4 was added by the first post.
    assertEquals("200 <root><tortador_query_result><list><ID>1</ID><NAME>A</NAME></list><list><ID>3</ID><NAME>c</NAME></list>"
        + "<list><ID>4</ID><NAME>d</NAME></list></tortador_query_result></root>", query("SELECT * FROM AC ORDER BY ID"));
  }

  @Test
  public void autoCUDTakesKeysAndColumnsFromTheDatabase() throws IOException {
    query("CREATE TABLE ST (ID INT PRIMARY KEY, SAL DECIMAL(10,2), HIRED DATE)");
    query("INSERT INTO ST VALUES (1, 1, DATE '2000-01-01')");
    // An empty PRIMARYKEYS and UPDATECOLUMNS "*" make the filter take keys and columns from
    // database metadata, so parameters use the real column names: sID, sSAL and sHIRED. Text is
    // converted by column type, so "1e3" becomes 1000.00 and "2022-01-05" becomes a date.
    assertEquals("200 <root><upd_cnt>2</upd_cnt></root>", post("/", new String[] {"XRAUTOCUD", "s:ST",
        "sPRIMARYKEYS", "", "sUPDATECOLUMNS", "*", "sCRUDTYPE", "I", "sCRUDTYPE", "U",
        "sID", "2", "sID", "1", "sID__origin", "", "sID__origin", "1",
        "sSAL", "12.5", "sSAL", "1e3", "sHIRED", "2022-01-05", "sHIRED", "2001-12-31"}));
    // no PRIMARYKEYS at all, a blank number and an absent date: NULLs
    assertEquals("200 <root><upd_cnt>1</upd_cnt></root>", post("/", new String[] {"XRAUTOCUD", "s:ST",
        "sUPDATECOLUMNS", "*", "sCRUDTYPE", "I", "sID", "3", "sSAL", " "}));
    // values but no CRUDTYPE: no rows
    assertEquals("200 <root><upd_cnt>0</upd_cnt></root>", post("/", new String[] {"XRAUTOCUD", "s:ST",
        "sUPDATECOLUMNS", "*", "sID", "9"}));
    // Row 3 comes from the insert with a blank SAL and no HIRED, both stored as NULL.
    assertEquals("200 <root><tortador_query_result><list><ID>1</ID><SAL>1000.00</SAL><HIRED>2001-12-31</HIRED></list>"
        + "<list><ID>2</ID><SAL>12.50</SAL><HIRED>2022-01-05</HIRED></list><list><ID>3</ID><SAL/><HIRED/></list>"
        + "</tortador_query_result></root>",
        query("SELECT * FROM ST ORDER BY ID"));
  }

  @Test
  public void failedAutoCUDRollsBackTheWholePost() throws IOException {
    query("CREATE TABLE RB (ID INT PRIMARY KEY)");
    query("INSERT INTO RB VALUES (1), (2)");
    // The delete of row 1 runs first, then inserting id 2 clashes with the existing key. The 500
    // answer means the request's transaction was rolled back, so row 1 is still there.
    String answer = post("/", new String[] {"XRAUTOCUD", "r:RB", "rPRIMARYKEYS", "id:ID", "rUPDATECOLUMNS", "id:ID",
        "rCRUDTYPE", "D", "rCRUDTYPE", "I", "rid", "1", "rid", "2", "rid__origin", "1", "rid__origin", ""});
    assertTrue(answer, answer.startsWith("500 "));
    assertEquals("200 <root><tortador_query_result><list><ID>1</ID></list><list><ID>2</ID></list></tortador_query_result></root>",
        query("SELECT ID FROM RB ORDER BY ID"));
  }

  @Test
  public void customQueryHandlerReplacesValuesAndVetoes() throws IOException {
    query("CREATE TABLE CU (ID INT PRIMARY KEY, NAME VARCHAR(20))");
    String[] insert = {"XRAUTOCUD", "c:CU", "cPRIMARYKEYS", "id:ID", "cUPDATECOLUMNS", "name:NAME",
        "cCRUDTYPE", "I", "cid", "1", "cname", "ABC"};
    // "/custom" gets Custom from the Locator, which stores LOWER('ABC'), so the row holds "abc".
    assertEquals("200 <root><upd_cnt>1</upd_cnt></root>", post("/custom", insert));
    // insert[9] is the cid value. Reposting it as 2 to "/other" gets no handler, so NAME stays
    // "ABC".
    insert[9] = "2";
    assertEquals("200 <root><upd_cnt>1</upd_cnt></root>", post("/other", insert));
    // The copy adds veto=yes at indexes 12 and 13. Custom then returns false, the auto CUD is
    // skipped and the request reaches the servlet, which is why no row 3 exists afterwards.
    String[] vetoed = (String[])Arrays.copyOf(insert, insert.length + 2);
    vetoed[9] = "3";
    vetoed[12] = "veto";
    vetoed[13] = "yes";
    assertEquals("200 passed", post("/custom", vetoed));
    assertEquals("200 <root><tortador_query_result><list><ID>1</ID><NAME>abc</NAME></list><list><ID>2</ID><NAME>ABC</NAME></list>"
        + "</tortador_query_result></root>", query("SELECT * FROM CU ORDER BY ID"));
  }

  @Test
  public void dataMapperGathersRowsByTable() {
    // Request parameters as a container gives them: each name maps to all of its values.
    final Map params = new HashMap();
    params.put("XRAUTOCUD", new String[] {"m:MT", "n:NT"});
    params.put("mPRIMARYKEYS", new String[] {"id:ID"});
    params.put("mUPDATECOLUMNS", new String[] {"name:NAME,flag:FLAG"});
    params.put("mCRUDTYPE", new String[] {"I", "U", "D", "R"});
    params.put("mname", new String[] {"i", "u", "d", "r"});
    params.put("mid__origin", new String[] {"", "2", "3", "4"});
    // a checkbox the browser sends for checked rows only
    params.put("mflag", new String[] {"Y"});
    // a table section with no rows: no CRUDTYPE
    params.put("nPRIMARYKEYS", new String[] {"id:ID"});
    params.put("nUPDATECOLUMNS", new String[] {"flag:FLAG"});
    // The proxy answers getParameter with the first value, and any other method with the whole
    // array, keyed by its first argument.
    HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {HttpServletRequest.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            String[] values = (String[])params.get(args[0]);
            return method.getName().equals("getParameter") ? values[0] : values;
          }
        });
    AutoCUDDataMapper mapper = new AutoCUDDataMapper(request);
    // The table name comes after the colon in XRAUTOCUD, here "MT" for prefix "m".
    AutoCUDDataMapper.TableDataMap table = mapper.getTableData("MT");
    // Rows are split by CRUDTYPE: row 1, "U", is the first update and row 2, "D", is the first
    // delete.
    assertEquals("u", ((Map)table.getUpdateData().get(0)).get("name"));
    assertEquals("3", ((Map)table.getDeleteData().get(0)).get("id__origin"));
    // All four rows, including the "R" one, are kept in getAllData.
    assertEquals(4, table.getAllData().size());
    // flag has a single value, so only row 0, the insert, gets "Y", and the update row gets null.
    assertEquals("Y", ((Map)table.getInsertData().get(0)).get("flag"));
    assertNull(((Map)table.getUpdateData().get(0)).get("flag"));
    // NT has no CRUDTYPE, so it has no rows even though keys and columns are given.
    assertEquals(0, mapper.getTableData("NT").getAllData().size());
    String report = mapper.toString();
    // toString reports each table and row, including the "R" row's name "r".
    assertTrue(report, report.contains("tableName : MT") && report.contains("name : r"));
  }

  /**
   * Picks Custom only for the "/custom" path; null leaves every other path without a handler.
   */
  public static class Locator implements ClassLocator {
    public String getClassName(String requestId) {
      return "/custom".equals(requestId) ? Custom.class.getName() : null;
    }
  }

  /** Lowers inserted names in SQL; vetoes the auto CUD when asked. */
  public static class Custom implements CustomQueryHandler {
    /**
     * Replaces the whole NAME insert column with CustomQuery objects, so each row's value is
     * written as LOWER(?) bound to the original name. The veto parameter decides the return value,
     * and false stops the auto CUD.
     */
    public boolean execute(TableData[] datas, HttpServletRequest request, HttpServletResponse response) {
      ArrayMap inserts = datas[0].getInsertData();
      // getInsertSize is the longest insert column, so a row with no NAME still gets a
      // CustomQuery, whose parameter is null.
      Object[] names = new Object[datas[0].getInsertSize()];
      for (int i = 0; i < names.length; i++) {
        names[i] = new CustomQuery("LOWER(?)", Arrays.asList(new Object[] {inserts.get("NAME", i)}));
      }
      inserts.putArray("NAME", names);
      return request.getParameter("veto") == null;
    }
  }
}
