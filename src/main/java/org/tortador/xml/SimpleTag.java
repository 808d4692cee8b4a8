package org.tortador.xml;

import java.util.HashMap;
import java.util.Map;

import org.tortador.event.Event;

public class SimpleTag implements Event {

  private String namespace;

  private String name;

  Map attributes = new HashMap();

  public SimpleTag(String namespace, String name) {
    this.namespace = namespace;
    this.name = name;
  }

  /**
   * namespace 가 null 이면 모든 namespace 의 같은 이름의 tag 와 일치한다.
   */
  boolean matches(String uri, String qName) {
    return this.name.equals(qName) && (this.namespace == null || this.namespace.equals(uri));
  }

  public String getAttribute(String name) {
    return (String)this.attributes.get(name);
  }
}
