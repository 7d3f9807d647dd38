/*
 * Looks up the install directory of a server runtime by its id.
 */
package com.bea.workshop.cmdline.antlib.eclipse.wtp;

import java.io.File;

public interface IServerRuntimeMetadata {
  File getServerRuntimeLocation(String id);
}
