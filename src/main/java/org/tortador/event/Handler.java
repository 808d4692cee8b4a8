/*
 * Callback that receives an Event; SimpleSAXParser calls it for each matching start tag.
 */
package org.tortador.event;

public interface Handler {

  void action(Event e);
}
