/*
 * Servlet handler that runs a configured chain of commands over a fresh State for each request.
 * init reads the data source name and query directory and loads the commands; doHandle then starts
 * the chain and decides whether this handler finishes the response or passes the request to the
 * next handler.
 */
package org.tortador.autocud;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tortador.autocud.conf.AutoCUDConf;
import org.tortador.config.Configuration;
import org.tortador.data.AutoWriteTable;
import org.tortador.execute.Command;
import org.tortador.execute.CommandChain;
import org.tortador.filter.chain.Handler;
import org.tortador.filter.chain.HandlerChain;
import org.tortador.reflect.ProcessorLoader;

public class AutoCUDHandler implements Handler {

  private String name;
  
  // AutoCUD 처리에 사용될 Data Source의 이름.
  private String dsNm;

  private String queryDir;

  private AutoCUDConf config;

  private CommandChain chain;

  public AutoCUDHandler(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
  
  /**
   * Must run before doHandle, and the Configuration must be an AutoCUDConf or the cast fails. A
   * blank query path falls back to /WEB-INF/query/, which is then mapped to a file-system path
   * through the servlet context.
   */
  public void init(Configuration config) {
    this.config = (AutoCUDConf)config;
    this.dsNm = this.config.getParam("datasource.name");
    String queryDir = this.config.getParam("tortador.queryfile.path");
    if (queryDir == null || "".equals(queryDir.trim())) {
      queryDir = "/WEB-INF/query/";
    }
    this.queryDir = config.getServletContext().getRealPath(queryDir);
    String[] handlerNames = this.config.getHandlerNames();
    this.chain = new CommandChain();
    Command command;
    // Commands are added in the order getHandlerNames gives them, and a name whose loader returns
    // null is skipped silently.
    for (int i = 0; i < handlerNames.length; i++) {
      command = (Command)ProcessorLoader.getInstance(this.config.getHandlerClassName(handlerNames[i]));
      if (command != null) {
        this.chain.addCommand(command);
      }
    }
  }

  public void doHandle(HandlerChain handlerChain, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    try {
      State state = new State(config, this.dsNm, request, response, this.queryDir);
      this.chain.start(state);
      // The response is ended here only when some command created the result and started it;
      // otherwise the request goes on down the handler chain.
      if (state.hasWrite()) {
        AutoWriteTable result = state.getResult();
        if (result.isStarted()) {
          result.end();
        } else {
          handlerChain.doHandle(request, response);
        }
      } else {
        handlerChain.doHandle(request, response);
      }
    } catch (IOException e) {
      throw e;
    } catch (ServletException e) {
      throw e;
    } catch (Exception e) {
      if (e instanceof IOException) {
        throw (IOException)e;
      } else if (e instanceof ServletException) {
        throw (ServletException)e;
      } else {
        throw new ServletException(e);
      }
    } catch (Throwable t) {
      throw new ServletException(t);
    }
  }

  public void destroy() {
    this.chain.destroy();
    this.name = null;
    this.config = null;
  }
}
