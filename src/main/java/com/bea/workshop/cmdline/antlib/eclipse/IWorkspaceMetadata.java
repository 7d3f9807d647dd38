package com.bea.workshop.cmdline.antlib.eclipse;

import java.io.File;

/**
 * The workspace that a project is imported from.
 */
public interface IWorkspaceMetadata {
  File getProjectDirectory(String pjname);

  boolean isProjectAvailable(String pjname);

  /**
   * Hands out this workspace kind's implementation of an interface, such as the
   * NativeLibraryModuleRegistryProvider or StandinLibraryModuleRegistryProvider for
   * ILibraryModuleRegistryProvider.
   */
  <T> T getAdapter(Class<T> type);
}
