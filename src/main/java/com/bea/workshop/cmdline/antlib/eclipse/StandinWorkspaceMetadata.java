package com.bea.workshop.cmdline.antlib.eclipse;

import com.bea.workshop.common.util.DomUtil;
import com.bea.workshop.common.util.TreeNode;

import java.io.File;

/**
 * A workspace folder without .metadata, described by the workspace.xml in that folder. The file
 * is read when first needed, so a project that needs none of it imports without one.
 */
public final class StandinWorkspaceMetadata extends WorkspaceMetadata {

  private TreeNode contents;

  public StandinWorkspaceMetadata(File wsdir) {
    super(wsdir, "Standin");
  }

  public synchronized TreeNode getContents() {
    if (contents == null)
      contents = new TreeNode(DomUtil.root(new File(getWorkspaceDirectory(), "workspace.xml")));
    return contents;
  }

  /**
   * A location relative to the workspace folder, or absolute.
   */
  public File derelativize(String location) {
    File f = new File(location);
    return f.isAbsolute() ? f : new File(getWorkspaceDirectory(), location);
  }
}
