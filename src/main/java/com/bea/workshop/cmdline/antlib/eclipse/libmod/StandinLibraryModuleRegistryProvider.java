/*
 * Builds an in-memory library module registry from the library-modules node of the workspace
 * metadata contents instead of from a registry file. Each child node describes one module through
 * its location, name, specVersion and implVersion attributes. The constructor resolves the
 * location against the workspace and adds the module to the registry, and later calls only return
 * that registry.
 */
package com.bea.workshop.cmdline.antlib.eclipse.libmod;

import com.bea.workshop.cmdline.antlib.eclipse.IWorkspaceMetadata;
import com.bea.workshop.cmdline.antlib.eclipse.StandinWorkspaceMetadata;
import com.bea.workshop.common.util.TreeNode;
import com.bea.workshop.wls.core.j2eelib.LibraryModule;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRegistry;
import com.bea.workshop.wls.core.j2eelib.Version;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

public final class StandinLibraryModuleRegistryProvider implements ILibraryModuleRegistryProvider {

  private final StandinWorkspaceMetadata wsmd;

  private final LibraryModuleRegistry registry;

  public StandinLibraryModuleRegistryProvider(IWorkspaceMetadata wsmd) {
    // Requires the StandinWorkspaceMetadata implementation; any other type fails the cast.
    this.wsmd = (StandinWorkspaceMetadata) wsmd;
    this.registry = new LibraryModuleRegistry();

    // !!! Seems like a bit of a hack: a temp directory which is never deleted.
    File tempdir = new File(this.wsmd.getWorkspaceDirectory(), ".temp");

    TreeNode libmodmd = this.wsmd.getContents().getChildNode("library-modules");
    // Without a library-modules node the registry stays empty.
    if (libmodmd != null) {
      for (TreeNode node : libmodmd.getChildNodes()) {
        String location = (String) node.getAttribute("location");
        String name = (String) node.getAttribute("name");
        String specVersion = (String) node.getAttribute("specVersion");
        String implVersion = (String) node.getAttribute("implVersion");

        File fullpath = this.wsmd.derelativize(location);
        try {
          LibraryModule libmod =
            new LibraryModule(fullpath, name, toVersion(specVersion), toVersion(implVersion), null,
              null, tempdir);
          this.registry.add(libmod);
        }
        catch (IOException e) {
          String msg = "Unable to open " + fullpath.getAbsolutePath() + ".";
          // A module that cannot be opened aborts the build rather than being skipped, unlike the
          // resolvers, which fall back to empty lists.
          throw new BuildException(msg, e);
        }
      }
    }
  }

  public LibraryModuleRegistry getLibraryModuleRegistry() {
    return registry;
  }

  /**
   * An absent attribute stays null, so the module is created without that version.
   */
  private static Version toVersion(String verstr) {
    if (verstr == null)
      return null;
    return new Version(verstr);
  }

}
