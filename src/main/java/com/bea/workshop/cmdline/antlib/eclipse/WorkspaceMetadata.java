package com.bea.workshop.cmdline.antlib.eclipse;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * What both kinds of workspace share: project NAME lives in the folder NAME of the workspace, and
 * the adapter of an interface IName is the class KindName of the same package, constructed once
 * with this workspace metadata.
 */
abstract class WorkspaceMetadata implements IWorkspaceMetadata {

  private final File wsdir;

  private final String kind;

  private final Map<Class<?>, Object> adapters = new HashMap<Class<?>, Object>();

  WorkspaceMetadata(File wsdir, String kind) {
    this.wsdir = wsdir;
    this.kind = kind;
  }

  public File getWorkspaceDirectory() {
    return wsdir;
  }

  public File getProjectDirectory(String pjname) {
    return new File(wsdir, pjname);
  }

  public boolean isProjectAvailable(String pjname) {
    return getProjectDirectory(pjname).isDirectory();
  }

  public synchronized <T> T getAdapter(Class<T> type) {
    Object adapter = adapters.get(type);
    if (adapter == null) {
      String pkg = type.getName().substring(0, type.getName().lastIndexOf('.') + 1);
      String name = pkg + kind + type.getSimpleName().substring(1);
      try {
        adapter = Class.forName(name, true, type.getClassLoader())
          .getConstructor(IWorkspaceMetadata.class).newInstance(this);
      }
      catch (InvocationTargetException e) {
        if (e.getCause() instanceof RuntimeException)
          throw (RuntimeException) e.getCause();
        throw new IllegalStateException(e.getCause());
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("No " + name + " for " + type.getName() + ".", e);
      }
      adapters.put(type, adapter);
    }
    return type.cast(adapter);
  }
}
