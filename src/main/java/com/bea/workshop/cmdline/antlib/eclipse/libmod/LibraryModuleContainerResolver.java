/*
 * Resolves classpath container paths whose first segment is com.bea.workshop.wls.j2eelib into the
 * locations of a library module's classpath entries. convert turns the remaining segments into a
 * library module reference. That reference is looked up in the registry supplied by the workspace
 * metadata adapter, and each classpath entry of the resolved module becomes a ClasspathEntry.
 */
package com.bea.workshop.cmdline.antlib.eclipse.libmod;

import com.bea.workshop.cmdline.antlib.eclipse.IWorkspaceMetadata;
import com.bea.workshop.cmdline.antlib.eclipse.ImportContext;
import com.bea.workshop.cmdline.antlib.eclipse.java.ClasspathEntry;
import com.bea.workshop.cmdline.antlib.eclipse.java.IContainerResolver;
import com.bea.workshop.wls.core.j2eelib.AmbiguousReferenceException;
import com.bea.workshop.wls.core.j2eelib.LibraryModule;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRegistry;
import com.bea.workshop.wls.core.j2eelib.UnresolvableReferenceException;
import com.bea.workshop.wls.core.j2eelib.Version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LibraryModuleContainerResolver implements IContainerResolver {

  private static final String CONTAINER_TYPE = "com.bea.workshop.wls.j2eelib";

  public LibraryModuleContainerResolver() {
  }

  public List<ClasspathEntry> resolve(ImportContext context, File pjdir, String[] path) {
    // Null signals that this resolver does not handle the path, while an empty list further down
    // means the path was handled but yielded nothing.
    if (path.length < 1 || !path[0].equals(CONTAINER_TYPE))
      return null;

    IWorkspaceMetadata wsmd = context.getWorkspaceMetadata();

    ILibraryModuleRegistryProvider prov = wsmd.getAdapter(ILibraryModuleRegistryProvider.class);
    LibraryModuleRegistry registry = prov.getLibraryModuleRegistry();

    LibraryModuleRef ref = convert(path);

    LibraryModule libmodule;
    // Unresolvable or ambiguous references, and modules whose entries cannot be read, produce an
    // empty list rather than failing the import.
    try {
      libmodule = registry.resolve(ref);
    }
    catch (UnresolvableReferenceException e) {
      return Collections.emptyList();
    }
    catch (AmbiguousReferenceException e) {
      return Collections.emptyList();
    }

    List<com.bea.workshop.wls.core.j2eelib.ClasspathEntry> cp;
    try {
      cp = libmodule.getClasspathEntries();
    }
    catch (IOException e) {
      cp = Collections.emptyList();
    }

    // TODO: Sources path?
    List<ClasspathEntry> result = new ArrayList<ClasspathEntry>(cp.size());
    for (com.bea.workshop.wls.core.j2eelib.ClasspathEntry cpe : cp)
      result.add(new ClasspathEntry(cpe.getLocation()));

    return result;
  }

  /**
   * Maps path segments by position: [1] is the name, [2] equal to "exact" disables newer versions,
   * [3] is the specification version and [4] the implementation version. For example, {type,
   * "foo", "exact", "1.0"} gives name foo, spec version 1.0, no impl version and an exact match
   * only. Segments past the fifth are ignored, and an impl version is read only when there are
   * exactly five segments.
   */
  private static LibraryModuleRef convert(String[] path) {
    String name = null;
    Version specVersion = null;
    Version implVersion = null;
    boolean allowNewerVersions = true;

    if (path.length >= 2) {
      if (path.length > 5) {
        // TODO: report error
      }
    }

    if (path.length >= 2)
      name = path[1];
    if (path.length >= 3)
      if (path[2].equals("exact"))
        allowNewerVersions = false;
    if (path.length >= 4)
      specVersion = new Version(path[3]);
    if (path.length == 5)
      implVersion = new Version(path[4]);

    return new LibraryModuleRef(name, specVersion, implVersion, allowNewerVersions);
  }

}
