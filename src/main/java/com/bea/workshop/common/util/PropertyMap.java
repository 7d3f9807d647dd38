package com.bea.workshop.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * A properties file, such as the .prefs files that Eclipse writes, as a map in file order.
 */
public class PropertyMap extends LinkedHashMap<String, String> {

  private static final long serialVersionUID = 1L;

  /**
   * A missing file is an IOException.
   */
  public void read(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      new Properties() {
        private static final long serialVersionUID = 1L;

        @Override
        public synchronized Object put(Object key, Object value) {
          return PropertyMap.this.put((String) key, (String) value);
        }
      }.load(in);
    }
  }
}
