package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.common.util.DomUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The shared libraries known to a workspace, and the rule that picks one for a reference.
 */
public final class LibraryModuleRegistry {

  private final List<LibraryModule> modules = new ArrayList<LibraryModule>();

  public LibraryModuleRegistry() {
  }

  /**
   * Reads a registry file: a library element per library, with the attributes location (absolute,
   * or relative to the file's folder), name, specVersion and implVersion, the last three optional.
   * A missing file is an empty registry. Archives are unpacked beside the file.
   */
  public LibraryModuleRegistry(File regfile) {
    if (!regfile.exists())
      return;
    File dir = regfile.getParentFile();
    for (Element el : DomUtil.elements(DomUtil.root(regfile), "library")) {
      File location = new File(el.getAttribute("location"));
      if (!location.isAbsolute())
        location = new File(dir, el.getAttribute("location"));
      try {
        add(new LibraryModule(location, el.hasAttribute("name") ? el.getAttribute("name") : null,
          toVersion(el, "specVersion"), toVersion(el, "implVersion"), null, null, dir));
      }
      catch (IOException e) {
        throw new UncheckedIOException("Unable to open " + location.getAbsolutePath() + ".", e);
      }
    }
  }

  public void add(LibraryModule module) {
    modules.add(module);
  }

  /**
   * Of the modules with the reference's name whose versions are the referenced ones or, when
   * newer versions are allowed, higher ones, the highest specification version wins, then the
   * highest implementation version.
   */
  public LibraryModule resolve(LibraryModuleRef ref)
    throws UnresolvableReferenceException, AmbiguousReferenceException {
    LibraryModule best = null;
    boolean ambiguous = false;
    for (LibraryModule module : modules) {
      if (module.name == null || !module.name.equals(ref.name)
        || !accepts(ref.specVersion, module.specVersion, ref.allowNewerVersions)
        || !accepts(ref.implVersion, module.implVersion, ref.allowNewerVersions))
        continue;
      int c = best == null ? 1 : compare(module.specVersion, best.specVersion);
      if (c == 0)
        c = compare(module.implVersion, best.implVersion);
      if (c > 0) {
        best = module;
        ambiguous = false;
      }
      else if (c == 0)
        ambiguous = true;
    }
    if (best == null)
      throw new UnresolvableReferenceException("No library module fits " + ref + ".");
    if (ambiguous)
      throw new AmbiguousReferenceException("More than one library module fits " + ref + ".");
    return best;
  }

  private static boolean accepts(Version wanted, Version actual, boolean allowNewerVersions) {
    if (wanted == null)
      return true;
    if (actual == null)
      return false;
    int c = actual.compareTo(wanted);
    return c == 0 || c > 0 && allowNewerVersions;
  }

  /**
   * A missing version is lower than any other.
   */
  private static int compare(Version a, Version b) {
    if (a == null || b == null)
      return a == b ? 0 : a == null ? -1 : 1;
    return a.compareTo(b);
  }

  private static Version toVersion(Element el, String attr) {
    return el.hasAttribute(attr) ? new Version(el.getAttribute(attr)) : null;
  }
}
