/*
 * Streams an XML fragment straight to a PrintWriter, in call order. start writes the root tag
 * once, open, close and add write elements, and end closes the root and flushes. Nothing is
 * buffered, so callers must pair each open with a close themselves.
 */
package org.tortador.data;

import java.io.PrintWriter;

/**
 * 결과를 XML 로 바로 writer 에 쓴다.
 */
public class AutoWriteTable {

  private String name;

  private PrintWriter out;

  private boolean started = false;

  public AutoWriteTable(String name, PrintWriter out) {
    this.name = name;
    this.out = out;
  }

  /**
   * The started flag lets this be called before every query while opening the root element only
   * the first time.
   */
  public void start() {
    if (!this.started) {
      this.started = true;
      open(this.name);
    }
  }

  public boolean isStarted() {
    return this.started;
  }

  public void open(String tag) {
    this.out.print("<" + tag + ">");
  }

  public void close(String tag) {
    this.out.print("</" + tag + ">");
  }

  /**
   * A null value becomes an empty element such as <HIRED/>. Otherwise the value's toString is
   * written with <, > and & escaped, so "a<b" becomes a&lt;b.
   */
  public void add(SimpleData data) {
    if (data.getValue() == null) {
      this.out.print("<" + data.getName() + "/>");
      return;
    }
    open(data.getName());
    String value = data.getValue().toString();
    char c;
    for (int i = 0; i < value.length(); i++) {
      c = value.charAt(i);
      if (c == '<') {
        this.out.print("&lt;");
      } else if (c == '>') {
        this.out.print("&gt;");
      } else if (c == '&') {
        this.out.print("&amp;");
      } else {
        this.out.print(c);
      }
    }
    close(data.getName());
  }

  /**
   * Flushing here makes the written fragment reach the response.
   */
  public void end() {
    close(this.name);
    this.out.flush();
  }
}
