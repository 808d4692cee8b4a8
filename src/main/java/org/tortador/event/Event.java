/*
 * Marker type for objects delivered to an event Handler; SimpleTag is one such event.
 */
package org.tortador.event;

public interface Event {
}
