/*
 * Tests that LibraryModuleRegistry.resolve picks among added modules by name, spec and impl
 * version, and the "newer allowed" flag. It also checks that resolve throws for references that
 * match more than one module or none.
 */
package com.bea.workshop.wls.core.j2eelib;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public final class LibraryModuleRegistryTest {

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  private final LibraryModuleRegistry registry = new LibraryModuleRegistry();

  private LibraryModule add(String name, String spec, String impl) throws IOException {
    // Each module gets its own new folder; a null version string gives a null Version.
    LibraryModule module = new LibraryModule(tmp.newFolder(), name, version(spec), version(impl), null, null,
      tmp.getRoot());
    registry.add(module);
    return module;
  }

  private static Version version(String text) {
    return text == null ? null : new Version(text);
  }

  private LibraryModule resolve(String name, String spec, String impl, boolean allowNewerVersions)
    throws Exception {
    return registry.resolve(new LibraryModuleRef(name, version(spec), version(impl), allowNewerVersions));
  }

  @Test
  public void picksTheHighestFittingVersion() throws Exception {
    LibraryModule v1 = add("l", "1.0", "1.0");
    LibraryModule v19 = add("l", "1.9", null);
    // The spec is "1.10", which is above "1.9" because segments compare as numbers (10 > 9).
    add("l", "1.10", "2");
    LibraryModule v110 = add("l", "1.10", "3");
    add("other", "5.0", null);

    // Worked example: with no versions, the highest is spec 1.10, and impl 3 beats impl 2. Exact
    // "1" picks v1 because Version "1" equals "1.0". Exact 1.9 picks v19 and skips 1.10. Spec 1.9
    // with impl 2.0 and newer versions allowed again gives v110.
    assertSame(v110, resolve("l", null, null, true));
    assertSame(v1, resolve("l", "1", null, false));
    assertSame(v19, resolve("l", "1.9", null, false));
    assertSame(v110, resolve("l", "1.9", "2.0", true));
  }

  @Test
  public void failsOnUnknownOrAmbiguousReferences() throws Exception {
    add("l", "1.0", null);
    add("l", "1.0", null);
    add("m", "2.0", null);

    // Two modules with equal name and versions make the reference ambiguous.
    assertThrows(AmbiguousReferenceException.class, () -> resolve("l", "1.0", null, true));
    // m has spec 2.0 only, which is below 2.1 and not exactly 1.0, and no module is named n.
    assertThrows(UnresolvableReferenceException.class, () -> resolve("m", "2.1", null, true));
    assertThrows(UnresolvableReferenceException.class, () -> resolve("m", "1.0", null, false));
    assertThrows(UnresolvableReferenceException.class, () -> resolve("n", null, null, true));
  }
}
