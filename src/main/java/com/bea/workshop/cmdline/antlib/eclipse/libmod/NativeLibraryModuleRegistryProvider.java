/*
 * Loads the library module registry from the registry.xml file in the workspace's .metadata plugin
 * area once, at construction, and returns that same instance on every call.
 */
package com.bea.workshop.cmdline.antlib.eclipse.libmod;

import com.bea.workshop.cmdline.antlib.eclipse.IWorkspaceMetadata;
import com.bea.workshop.cmdline.antlib.eclipse.NativeWorkspaceMetadata;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRegistry;

import java.io.File;

public final class NativeLibraryModuleRegistryProvider implements
  ILibraryModuleRegistryProvider {


  
  private static final String WS_LIBMOD_REGISTRY_PATH = ".metadata/.plugins/com.bea.workshop.wls.core/libraries/registry.xml";

  private final NativeWorkspaceMetadata wsmd;

  private final LibraryModuleRegistry registry;

  public NativeLibraryModuleRegistryProvider(IWorkspaceMetadata wsmd) {
    // The cast requires the NativeWorkspaceMetadata implementation; any other IWorkspaceMetadata
    // fails with ClassCastException.
    this.wsmd = (NativeWorkspaceMetadata) wsmd;

    File wsdir = this.wsmd.getWorkspaceDirectory();
    File regfile = new File(wsdir, WS_LIBMOD_REGISTRY_PATH);
    this.registry = new LibraryModuleRegistry(regfile);
  }

  public LibraryModuleRegistry getLibraryModuleRegistry() {
    return registry;
  }

}
