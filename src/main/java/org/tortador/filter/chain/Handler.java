/*
 * Lifecycle of a request handler inside a servlet filter: init once with a Configuration, doHandle
 * for each request with a HandlerChain to pass the request on, and destroy at shutdown.
 * AutoCUDFilter calls them in that order.
 */
package org.tortador.filter.chain;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tortador.config.Configuration;

public interface Handler {

  String getName();

  void init(Configuration config);

  void doHandle(HandlerChain handlerChain, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

  void destroy();
}
