package com.bea.workshop.common.util.fileio;

import java.io.File;
import java.io.FileFilter;

public final class FileUtil {

  private FileUtil() {
  }

  /**
   * The extension without the dot, or "" when the name has none.
   */
  public static String getExtension(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    return dot == -1 ? "" : name.substring(dot + 1);
  }

  /**
   * Accepts the files whose extension is one of these, in any letter case.
   */
  public static FileFilter getExtensionFilter(final String[] extensions) {
    return new FileFilter() {
      public boolean accept(File file) {
        String ext = getExtension(file);
        for (String extension : extensions) {
          if (extension.equalsIgnoreCase(ext))
            return true;
        }
        return false;
      }
    };
  }
}
