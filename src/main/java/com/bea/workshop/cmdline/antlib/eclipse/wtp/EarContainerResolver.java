/*
 * Resolves container paths of the form {type, earProjectName} into the EAR project's APP-INF/lib
 * jar files and APP-INF/classes directories, as mapped by that project's virtual file system.
 * Class directories that are also Java source directories, according to the inherited
 * getJavaSourceDirs, are left out.
 */
package com.bea.workshop.cmdline.antlib.eclipse.wtp;

import com.bea.workshop.cmdline.antlib.eclipse.IWorkspaceMetadata;
import com.bea.workshop.cmdline.antlib.eclipse.ImportContext;
import com.bea.workshop.cmdline.antlib.eclipse.java.ClasspathEntry;
import com.bea.workshop.common.util.fileio.FileUtil;
import com.bea.workshop.common.util.fileio.virtualfs.VirtualFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class EarContainerResolver extends FlexibleProjectContainerResolver {

  private static final String CONTAINER_TYPE = "com.bea.workshop.wls.core.AppLibrariesContainer";

  public EarContainerResolver() {
  }

  public List<ClasspathEntry> resolve(ImportContext context, File pjdir, String[] path) {
    // Needs at least the type and the EAR project name; any other path returns null, meaning it is
    // not handled here.
    if (path.length < 2 || !path[0].equals(CONTAINER_TYPE))
      return null;

    List<ClasspathEntry> cp = new ArrayList<ClasspathEntry>();

    List<File> srcdirs = getJavaSourceDirs(context);

    // Add all the EAR lib JARs
    IWorkspaceMetadata wsmd = context.getWorkspaceMetadata();
    File earProjectDir = wsmd.getProjectDirectory(path[1]);
    VirtualFileSystem vfs = WtpUtil.createVirtualFileSystem(earProjectDir, context);
    for (String vpath : vfs.list("APP-INF/lib")) {
      // One virtual path can map to several real files; only regular files whose extension is jar,
      // compared case-insensitively, are added.
      for (File f : vfs.resolve(vpath)) {
        if (f.isFile() && FileUtil.getExtension(f).equalsIgnoreCase("jar")) {
          cp.add(new ClasspathEntry(f));
        }
      }
    }
    for (File f : vfs.resolve("APP-INF/classes")) {
      // A classes folder that doubles as a source directory is kept off the classpath.
      if (!srcdirs.contains(f))
        cp.add(new ClasspathEntry(f));
    }
    return cp;
  }

}
