package org.tortador.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.tortador.db.query.SQL;
import org.tortador.util.Collector;

/**
 * query 폴더의 [file].properties 에서 id 로 query 를 찾는다. 읽은 파일은 보관한다.
 */
public class QueryFileCache {

  private static final Map files = new HashMap();

  private String queryDir;

  public QueryFileCache(String queryDir) {
    this.queryDir = queryDir;
  }

  public SQL getQuery(String file, String id) {
    File path = new File(this.queryDir, file + ".properties");
    Properties queries;
    // The lock covers the lookup, the load and the put, so two threads asking for the same new
    // file read it only once.
    synchronized (files) {
      queries = (Properties)files.get(path);
      if (queries == null) {
        // A missing file answers null and caches nothing, so a file added later is still found. An
        // unknown id also answers null.
        if (!path.isFile()) {
          return null;
        }
        queries = new Properties();
        InputStream is = null;
        try {
          is = new FileInputStream(path);
          // Reading through a UTF-8 reader allows non-ASCII query text, which
          // Properties.load(InputStream) would decode as ISO-8859-1.
          queries.load(new InputStreamReader(is, "UTF-8"));
        } catch (IOException e) {
          throw new IllegalStateException(e);
        } finally {
          Collector.release(is);
        }
        files.put(path, queries);
      }
    }
    String text = queries.getProperty(id);
    // Each call returns a new SQL object, so parameter values set by one caller never reach
    // another.
    return text == null ? null : new SQL(text);
  }
}
