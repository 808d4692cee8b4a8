package org.tortador.reflect;

public class ProcessorLoader {

  private ProcessorLoader() {
  }

  /**
   * Thread 의 context class loader 로 새 instance 를 만든다. 만들 수 없으면 null.
   */
  public static Object getInstance(String className) {
    try {
      return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
    } catch (Exception e) {
      return null;
    }
  }
}
