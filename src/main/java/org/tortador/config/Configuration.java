/*
 * Contract for reading named settings and the servlet context that a handler is initialised with.
 */
package org.tortador.config;

import javax.servlet.ServletContext;

public interface Configuration {

  String getParam(String name);

  ServletContext getServletContext();
}
