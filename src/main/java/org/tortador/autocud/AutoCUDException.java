/*
 * Checked exception used by the AutoCUD handlers, for example when a column, query or class cannot
 * be found or loaded; it carries a message, a wrapped cause or both.
 */
package org.tortador.autocud;

public class AutoCUDException extends Exception {
  private static final long serialVersionUID = -3936790088288428558L;

  public AutoCUDException() {
    super();
  }

  public AutoCUDException(String message) {
    super(message);
  }

  public AutoCUDException(Throwable throwable) {
    super(throwable);
  }

  public AutoCUDException(String message, Throwable throwable) {
    super(message, throwable);
  }
}
