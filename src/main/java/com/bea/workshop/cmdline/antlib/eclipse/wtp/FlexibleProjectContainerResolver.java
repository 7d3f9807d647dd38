package com.bea.workshop.cmdline.antlib.eclipse.wtp;

import com.bea.workshop.cmdline.antlib.eclipse.ImportContext;
import com.bea.workshop.cmdline.antlib.eclipse.java.IContainerResolver;
import com.bea.workshop.cmdline.antlib.eclipse.java.JavaSrcDirInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the resolvers of WTP flexible project containers.
 */
public abstract class FlexibleProjectContainerResolver implements IContainerResolver {

  /**
   * The source folders of the project being imported, from the cookie "java.src.paths"; empty
   * when it is not set.
   */
  protected List<File> getJavaSourceDirs(ImportContext context) {
    @SuppressWarnings("unchecked")
    Map<File, JavaSrcDirInfo> srcpaths = (Map<File, JavaSrcDirInfo>) context.getCookie("java.src.paths");
    if (srcpaths == null)
      return new ArrayList<File>();
    return new ArrayList<File>(srcpaths.keySet());
  }
}
