package com.bea.workshop.wls.core.j2eelib;

/**
 * A reference to a shared library by name and, optionally, by versions. A version left null
 * accepts any version.
 */
public final class LibraryModuleRef {

  final String name;

  final Version specVersion;

  final Version implVersion;

  final boolean allowNewerVersions;

  public LibraryModuleRef(String name, Version specVersion, Version implVersion,
    boolean allowNewerVersions) {
    this.name = name;
    this.specVersion = specVersion;
    this.implVersion = implVersion;
    this.allowNewerVersions = allowNewerVersions;
  }

  @Override
  public String toString() {
    return name + " " + specVersion + " " + implVersion + (allowNewerVersions ? " or newer" : "");
  }
}
