/*
 * Empty marker type returned by Convertor.getConvertibleBuilder; it declares no methods.
 */
package org.tortador.util;

public interface ConvertibleBuilder {
}
