package com.bea.workshop.cmdline.antlib.eclipse.wtp;

import com.bea.workshop.cmdline.antlib.eclipse.ImportContext;
import com.bea.workshop.common.util.DomUtil;
import com.bea.workshop.common.util.fileio.virtualfs.VirtualFileSystem;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Reads a project's WTP component file.
 */
public final class WtpUtil {

  private static final String[] COMPONENT_FILES =
    { ".settings/org.eclipse.wst.common.component", ".settings/.component" };

  private WtpUtil() {
  }

  /**
   * The project's component file, the older name second, or null when there is none.
   */
  public static File getComponentMetadataFile(File pjdir) {
    for (String name : COMPONENT_FILES) {
      File f = new File(pjdir, name);
      if (f.exists())
        return f;
    }
    return null;
  }

  /**
   * The project's deployed layout: each wb-resource maps its deploy-path onto its source-path
   * under the project. A project without a component file gives an empty layout.
   */
  public static VirtualFileSystem createVirtualFileSystem(File pjdir, ImportContext context) {
    VirtualFileSystem vfs = new VirtualFileSystem();
    File f = getComponentMetadataFile(pjdir);
    if (f == null)
      return vfs;
    for (Element module : DomUtil.elements(DomUtil.root(f), "wb-module")) {
      for (Element res : DomUtil.elements(module, "wb-resource"))
        vfs.map(res.getAttribute("deploy-path"), new File(pjdir, res.getAttribute("source-path")));
    }
    return vfs;
  }
}
