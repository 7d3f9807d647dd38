/*
 * Supplies the library module registry that resolvers and import participants obtain through
 * workspace metadata adapters.
 */
package com.bea.workshop.cmdline.antlib.eclipse.libmod;

import com.bea.workshop.wls.core.j2eelib.LibraryModuleRegistry;

public interface ILibraryModuleRegistryProvider {
  LibraryModuleRegistry getLibraryModuleRegistry();
}
