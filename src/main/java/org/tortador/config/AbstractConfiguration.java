/*
 * Base Configuration backed by a FilterConfig: parameters come from the filter's init-params, and
 * the servlet context comes from the same config.
 */
package org.tortador.config;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * Filter의 init-param 과 ServletContext 를 제공한다.
 */
public abstract class AbstractConfiguration implements Configuration {

  private FilterConfig config;

  public AbstractConfiguration(FilterConfig config) {
    this.config = config;
  }

  /**
   * Returns null when no init-param has that name, as FilterConfig.getInitParameter does.
   */
  public String getParam(String name) {
    return this.config.getInitParameter(name);
  }

  public ServletContext getServletContext() {
    return this.config.getServletContext();
  }
}
