/*
 * Continuation that a handler calls to hand the request and response onward; AutoCUDFilter
 * implements it by forwarding to the servlet FilterChain.
 */
package org.tortador.filter.chain;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HandlerChain {

  void doHandle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
}
