/*
 * Receives Convertible data through convert, the counterpart of Convertible.accept, and carries an
 * OutputResolver and a ConvertibleBuilder.
 */
package org.tortador.util;

import org.tortador.io.OutputResolver;

public interface Convertor {

  void setOutputResolver(OutputResolver resolver);

  void convert(Convertible data);

  ConvertibleBuilder getConvertibleBuilder();
}
