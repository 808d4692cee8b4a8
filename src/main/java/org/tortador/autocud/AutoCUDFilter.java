/*
 * Runs each request through an AutoCUDHandler, then ends the current thread's transaction. init
 * builds the handler from the filter's name and its init-params. doFilter wraps the rest of the
 * servlet chain as a HandlerChain, so the handler can either answer the request itself or pass it
 * on. The result of doHandle decides between commit and rollback.
 */
package org.tortador.autocud;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tortador.autocud.conf.AutoCUDConf;
import org.tortador.filter.chain.HandlerChain;
import org.tortador.transaction.TortadorTxManagerFactory;

public class AutoCUDFilter implements Filter {

  private AutoCUDHandler handler;

  public void init(FilterConfig filterConfig) throws ServletException {
    this.handler = new AutoCUDHandler(filterConfig.getFilterName());
    this.handler.init(new AutoCUDConf(filterConfig));
  }

  public void doFilter(ServletRequest request, ServletResponse response, final FilterChain chain) throws IOException, ServletException {
    // Stays false if doHandle throws, so end rolls back every connection this thread opened. It
    // becomes true only after a normal return, which commits them.
    boolean done = false;
    try {
      // Lets the handler forward the request to the next filter or servlet when it has nothing to
      // do with it.
      this.handler.doHandle(new HandlerChain() {
        public void doHandle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
          chain.doFilter(request, response);
        }
      }, (HttpServletRequest)request, (HttpServletResponse)response);
      done = true;
    } finally {
      // 요청의 transaction 을 끝낸다.
      TortadorTxManagerFactory.end(done);
    }
  }

  public void destroy() {
    this.handler.destroy();
  }
}
