/*
 * Column-oriented table. Each key holds a list of values indexed by row, which add grows one value
 * at a time and putArray replaces whole. Rows are read back by key and row index.
 */
package org.tortador.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 이름별 column 에 row 순서대로 값을 담는다.
 */
public class ArrayMap {

  private String name;

  private Map columns = new HashMap();

  public ArrayMap(String name) {
    this.name = name;
  }

  /**
   * Copies the array into a fresh ArrayList, because the list from Arrays.asList has a fixed size
   * and later add calls could not grow it.
   */
  public void putArray(String key, Object[] values) {
    this.columns.put(key, new ArrayList(Arrays.asList(values)));
  }

  public void add(String key, Object value) {
    List list = (List)this.columns.get(key);
    if (list == null) {
      this.columns.put(key, list = new ArrayList());
    }
    list.add(value);
  }

  /**
   * Columns may differ in length. If "ID" has 2 values and "NAME" has 1, get("NAME", 1) answers
   * null, as an unknown key does.
   */
  public Object get(String key, int row) {
    List list = (List)this.columns.get(key);
    if (list == null || row >= list.size()) {
      return null;
    }
    return list.get(row);
  }

  /**
   * The row count is the length of the longest column, so rows that lack values in shorter columns
   * still count. It is 0 when there are no columns.
   */
  public int getMaxRowSize() {
    int max = 0;
    for (Iterator iter = this.columns.values().iterator(); iter.hasNext();) {
      max = Math.max(max, ((List)iter.next()).size());
    }
    return max;
  }
}
