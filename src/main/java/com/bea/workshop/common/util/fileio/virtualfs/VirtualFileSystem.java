package com.bea.workshop.common.util.fileio.virtualfs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A deployed layout: virtual folders such as "WEB-INF/classes" mapped onto real folders. Several
 * folders may be mapped onto one virtual folder, and "" is the root.
 */
public final class VirtualFileSystem {

  private final List<String> vpaths = new ArrayList<String>();

  private final List<File> dirs = new ArrayList<File>();

  public void map(String vpath, File dir) {
    vpaths.add(trim(vpath));
    dirs.add(dir);
  }

  /**
   * The existing files that the virtual path maps to; none when nothing maps to it.
   */
  public File[] resolve(String vpath) {
    vpath = trim(vpath);
    List<File> result = new ArrayList<File>();
    for (int i = 0; i < vpaths.size(); i++) {
      String base = vpaths.get(i);
      File f = null;
      if (base.equals(vpath))
        f = dirs.get(i);
      else if (base.length() == 0)
        f = new File(dirs.get(i), vpath);
      else if (vpath.startsWith(base + "/"))
        f = new File(dirs.get(i), vpath.substring(base.length() + 1));
      if (f != null && f.exists())
        result.add(f);
    }
    return result.toArray(new File[result.size()]);
  }

  /**
   * The virtual paths of the entries under a virtual folder, sorted by name within each folder.
   */
  public Iterable<String> list(String vpath) {
    vpath = trim(vpath);
    Set<String> result = new LinkedHashSet<String>();
    for (File dir : resolve(vpath)) {
      String[] names = dir.list();
      if (names == null)
        continue;
      Arrays.sort(names);
      for (String name : names)
        result.add(vpath.length() == 0 ? name : vpath + "/" + name);
    }
    return result;
  }

  private static String trim(String vpath) {
    int start = vpath.startsWith("/") ? 1 : 0;
    int end = vpath.length() > start && vpath.endsWith("/") ? vpath.length() - 1 : vpath.length();
    return vpath.substring(start, end);
  }
}
