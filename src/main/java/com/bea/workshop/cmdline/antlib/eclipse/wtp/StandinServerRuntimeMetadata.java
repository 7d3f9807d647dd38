/*
 * Built by getAdapter for a StandinWorkspaceMetadata, this reads workspace.xml through
 * getContents. It maps each child of the first server-runtimes element from its id to its
 * location.
 */
package com.bea.workshop.cmdline.antlib.eclipse.wtp;

import com.bea.workshop.cmdline.antlib.eclipse.IWorkspaceMetadata;
import com.bea.workshop.cmdline.antlib.eclipse.StandinWorkspaceMetadata;
import com.bea.workshop.common.util.TreeNode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The server runtimes of a stand-in workspace: the "server-runtimes" children of its
 * workspace.xml, each with an id and a location.
 */
public final class StandinServerRuntimeMetadata implements IServerRuntimeMetadata {

  private final Map<String, File> serverRuntimes = new HashMap<String, File>();

  public StandinServerRuntimeMetadata(IWorkspaceMetadata wsmd) {
    StandinWorkspaceMetadata swsmd = (StandinWorkspaceMetadata) wsmd;
    TreeNode runtimes = swsmd.getContents().getChildNode("server-runtimes");
    if (runtimes != null) {
      for (TreeNode node : runtimes.getChildNodes()) {
        String location = (String) node.getAttribute("location");
        // A relative location is taken against the workspace folder, and a repeated id keeps the
        // last entry.
        serverRuntimes.put((String) node.getAttribute("id"), swsmd.derelativize(location));
      }
    }
  }

  /**
   * Returns null for an id that is not listed.
   */
  public File getServerRuntimeLocation(String id) {
    return serverRuntimes.get(id);
  }
}
