package com.bea.workshop.cmdline.antlib.eclipse.wtp;

import com.bea.workshop.common.util.DomUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Essentially adds utility methods to calculate project facets given a project directory.  
 */
public class ProjectFacetsUtil {

  public static final String JST_EAR_FACET = "jst.ear";
  public static final String WLS_EAR_FACET = "wls.ear";
  public static final String JST_UTILITY_FACET = "jst.utility";

  private static final String FACETS_METADATA_FILE =
    ".settings/org.eclipse.wst.common.project.facet.core.xml";

  /**
   * Calculates the project facets of the project with the passed in project dir. 
   * @return the project facets. Should be never null, just an empty set instead.
   */
  public static Set<String> getProjectFacets(File pjdir) {
    // Facets come from the "installed" elements of the project's facet metadata file.
    File f = new File(pjdir, FACETS_METADATA_FILE);
    if (!f.exists()) {
      // A missing file means no facets, so every has...Facet check returns false. The returned set
      // is immutable.
      return Collections.emptySet();
    }
    Set<String> facets = new HashSet<String>();
    for (Element e : DomUtil.elements(DomUtil.root(f), "installed")) {
      facets.add(e.getAttribute("facet"));
    }
    return facets;
  }

  /**
   * Verifies whether the project represented by the project dir has the given project facet.
   */
  public static boolean hasProjectFacet(File pjdir, String facet) {
    // Reads and parses the metadata file again on every call.
    return getProjectFacets(pjdir).contains(facet);
  }

  /**
   * Verifies whether the project is an EAR project.
   */
  public static boolean hasEarProjectFacet(File pjdir) {
    return hasProjectFacet(pjdir, JST_EAR_FACET);
  }

  /**
   * Verifies whether the project has the WLS EAR project facet.
   */
  public static boolean hasWlsEarProjectFacet(File pjdir) {
    return hasProjectFacet(pjdir, WLS_EAR_FACET);
  }

  /**
   * Verifies whether the project  has the Java Utility Project facet.
   */
  public static boolean hasUtilityProjectFacet(File pjdir) {
    return hasProjectFacet(pjdir, JST_UTILITY_FACET);
  }
}
