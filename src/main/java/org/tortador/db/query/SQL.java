package org.tortador.db.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * named parameter 는 #name# 으로 쓴다.
 */
public class SQL {

  private static final Pattern NAMED = Pattern.compile("#(\\w+)#");

  private String text;

  private Map values = new HashMap();

  public SQL(String text) {
    this.text = text;
  }

  /**
   * named parameter 이름을 query 에 나온 순서대로, 나온 횟수만큼 반환한다.
   */
  public String[] getNames() {
    List names = new ArrayList();
    Matcher m = NAMED.matcher(this.text);
    while (m.find()) {
      names.add(m.group(1));
    }
    return (String[])names.toArray(new String[0]);
  }

  public void setValue(short index, String name, Object value) {
    this.values.put(name, value);
  }

  public void clearParam() {
    this.values.clear();
  }

  /**
   * 값이 있는 named parameter 는 ?, 없는 것은 NULL 로 바꾼다.
   */
  public String toText() {
    StringBuffer buf = new StringBuffer();
    Matcher m = NAMED.matcher(this.text);
    while (m.find()) {
      m.appendReplacement(buf, this.values.containsKey(m.group(1)) ? "?" : "NULL");
    }
    m.appendTail(buf);
    return buf.toString();
  }
}
