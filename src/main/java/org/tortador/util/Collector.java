/*
 * Closes an InputStream quietly: a null stream is ignored and an IOException from close is
 * swallowed, for use in finally blocks.
 */
package org.tortador.util;

import java.io.IOException;
import java.io.InputStream;

public class Collector {

  private Collector() {
  }

  public static void release(InputStream is) {
    if (is != null) {
      try {
        is.close();
      } catch (IOException e) {
      }
    }
  }
}
