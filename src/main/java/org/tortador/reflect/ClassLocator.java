/*
 * Maps a request id to the name of a class to load, or null when no class applies to that id.
 */
package org.tortador.reflect;

public interface ClassLocator {

  String getClassName(String requestId);
}
