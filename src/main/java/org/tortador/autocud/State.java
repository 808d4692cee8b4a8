/*
 * Per-request context handed to every command: it holds the configuration, request, response and
 * query directory, and it creates the default connection and the result table lazily, keeping each
 * one for the rest of the request.
 */
package org.tortador.autocud;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tortador.config.Configuration;
import org.tortador.data.AutoWriteTable;
import org.tortador.transaction.TortadorTxManagerFactory;

public class State {
  private Configuration config;
  
  private String dsName;
  
  private Connection conn;
  
  private HttpServletRequest request;

  private HttpServletResponse response;

  private AutoWriteTable result;

  private String queryDir;

  public State(Configuration config, String dsName, HttpServletRequest request, HttpServletResponse response, String queryDir) {
    this.config = config;
    this.dsName = dsName;
    this.request = request;
    this.response = response;
    this.queryDir = queryDir;
  }
  
  public Configuration getConfiguration() {
    return this.config;
  }
  
  /**
   * Transaction이 적용된 connection을 반환한다.
   */
  public Connection getConnection() { 
    // The first call fetches the default data source's connection from TortadorTxManagerFactory,
    // and later calls return that same object.
    if (this.conn == null) {
      return (this.conn = TortadorTxManagerFactory.getConnection(this.dsName));
    }
    
    return this.conn;
  }
  
  /**
   * A null name uses the cached default connection; any other name is fetched from the factory on
   * each call and is not kept here.
   */
  public Connection getConnection(String name) {
    if (name == null) {
      return getConnection();
    }
    
    return TortadorTxManagerFactory.getConnection(name);
  }
  
  public HttpServletRequest getRequest() {
    return this.request;
  }
  
  public HttpServletResponse getResponse() {
    return this.response;
  }
  
  /**
   * Creating the table takes the response writer, so from then on hasWrite is true; an IOException
   * from getWriter is wrapped in AutoCUDException.
   */
  public AutoWriteTable getResult() throws AutoCUDException {
    if (this.result == null) {
      try {
        this.result = new AutoWriteTable("root", this.response.getWriter());
      } catch (IOException e) {
        throw new AutoCUDException(e);
      }
    }
    return this.result;
  }
  
  public boolean hasWrite() {
    return this.result != null;
  }
  
  public String getQueryDir() {
    return this.queryDir;
  }
}
