/*
 * Empty marker type given to a Convertor through setOutputResolver; it declares no methods.
 */
package org.tortador.io;

public interface OutputResolver {
}
