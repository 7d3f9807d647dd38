/*
 * Reads the server core preferences file from the workspace once, at construction, and keeps a map
 * from runtime id to location. The preference "runtimes" holds an XML document whose runtime
 * elements carry id and location attributes. Later lookups only read that map.
 */
package com.bea.workshop.cmdline.antlib.eclipse.wtp;

import com.bea.workshop.cmdline.antlib.eclipse.IWorkspaceMetadata;
import com.bea.workshop.cmdline.antlib.eclipse.NativeWorkspaceMetadata;
import com.bea.workshop.common.util.DomUtil;
import com.bea.workshop.common.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Element;

public final class NativeServerRuntimeMetadata implements IServerRuntimeMetadata {

  // TODO: If the server preferences change, we wont' see it until it's too late
  private static final String SERVER_PREFS_FILE =
    ".metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.wst.server.core.prefs";

  private final NativeWorkspaceMetadata wsmd;
  private final Map<String, File> serverRuntimes;

  public NativeServerRuntimeMetadata(IWorkspaceMetadata wsmd) {
    this.wsmd = (NativeWorkspaceMetadata) wsmd;
    this.serverRuntimes = new HashMap<String, File>();

    File wsdir = this.wsmd.getWorkspaceDirectory();
    File prefsfile = new File(wsdir, SERVER_PREFS_FILE);

    PropertyMap prefs = new PropertyMap();
    try {
      // A missing or unreadable preferences file fails the build with a BuildException.
      prefs.read(prefsfile);
    }
    catch (IOException e) {
      throw new BuildException(e);
    }

    String xml = prefs.get("runtimes");
    for (Element el : DomUtil.elements(DomUtil.root(xml), "runtime")) {
      String id = el.getAttribute("id");
      String location = el.getAttribute("location");
      // When an id repeats, the location read last wins.
      serverRuntimes.put(id, new File(location));
    }
  }

  /**
   * Returns null for an id not listed in the preferences.
   */
  public File getServerRuntimeLocation(String id) {
    return serverRuntimes.get(id);
  }

}
