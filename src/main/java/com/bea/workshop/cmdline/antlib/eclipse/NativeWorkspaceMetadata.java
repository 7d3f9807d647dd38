package com.bea.workshop.cmdline.antlib.eclipse;

import java.io.File;

/**
 * An Eclipse workspace: a folder that holds .metadata.
 */
public final class NativeWorkspaceMetadata extends WorkspaceMetadata {

  public NativeWorkspaceMetadata(File wsdir) {
    super(wsdir, "Native");
  }
}
