/*
 * Name/value pair that AutoWriteTable writes as one element: the name becomes the tag, and the
 * value becomes its text, or an empty element when the value is null.
 */
package org.tortador.data;

public class SimpleData {

  private String name;

  private Object value;

  public SimpleData(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return this.name;
  }

  public Object getValue() {
    return this.value;
  }
}
