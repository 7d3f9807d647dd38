package com.bea.workshop.wls.core.j2eelib;

import java.io.File;

/**
 * A folder or archive that a library module adds to a classpath.
 */
public final class ClasspathEntry {

  private final File location;

  public ClasspathEntry(File location) {
    this.location = location;
  }

  public File getLocation() {
    return location;
  }
}
