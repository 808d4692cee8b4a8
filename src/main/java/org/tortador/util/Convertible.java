/*
 * Data that can be handed to a Convertor; TableData.accept does so by calling
 * convertor.convert(this).
 */
package org.tortador.util;

public interface Convertible {

  void accept(Convertor convertor);
}
