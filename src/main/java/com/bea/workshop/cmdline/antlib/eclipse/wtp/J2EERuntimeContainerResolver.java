/*
 * Resolves server runtime classpath containers into the jar files directly inside the runtime's
 * install directory. Such a container path names the container type, the runtime target type and a
 * runtime id. The install location comes from the IServerRuntimeMetadata adapter of the workspace
 * metadata.
 */
package com.bea.workshop.cmdline.antlib.eclipse.wtp;

import com.bea.workshop.cmdline.antlib.eclipse.IWorkspaceMetadata;
import com.bea.workshop.cmdline.antlib.eclipse.ImportContext;
import com.bea.workshop.cmdline.antlib.eclipse.java.ClasspathEntry;
import com.bea.workshop.cmdline.antlib.eclipse.java.IContainerResolver;
import com.bea.workshop.common.util.fileio.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class J2EERuntimeContainerResolver implements IContainerResolver {

  protected static final String CONTAINER_TYPE = "org.eclipse.jst.server.core.container";

  private static final String RUNTIME_TYPE = "org.eclipse.jst.server.core.runtimeTarget";

  public J2EERuntimeContainerResolver() {
  }

  public List<ClasspathEntry> resolve(ImportContext context, File pjdir, String[] path) {
    // path[2] holds the runtime id; shorter paths or other types return null.
    if (path.length < 3 || !path[0].equals(CONTAINER_TYPE) || !path[1].equals(RUNTIME_TYPE))
      return null;

    IWorkspaceMetadata wsmd = context.getWorkspaceMetadata();

    IServerRuntimeMetadata swsmd = wsmd.getAdapter(IServerRuntimeMetadata.class);
    File location = swsmd.getServerRuntimeLocation(path[2]);
    // An unknown id, or a location that is not a directory, yields an empty list rather than null.
    if (location == null || !location.isDirectory())
      return Collections.emptyList();

    // Only top-level files with a jar extension are listed; subdirectories are not searched.
    List<ClasspathEntry> result = new ArrayList<ClasspathEntry>();

    // TODO: Should resolve all the jar files indicated in the MANIFEST.MF files?
    for (File f : location.listFiles(FileUtil.getExtensionFilter(new String[] { "jar" })))
      result.add(new ClasspathEntry(f));

    return result;
  }

}
