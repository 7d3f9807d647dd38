/*
 * For projects carrying the jst.ear facet, reads the library-ref entries of the application
 * descriptor under META-INF, found through the project's virtual file system. It resolves each
 * entry against the library module registry that the workspace metadata's
 * ILibraryModuleRegistryProvider adapter supplies, and collects the location of every resulting
 * classpath entry into an Ant Path. That path is registered under
 * ear.application.library.classpath even when it is empty or an exception cut resolution short.
 * Afterwards the property apache.beehive.home is set from wl.home.
 */
package com.bea.workshop.cmdline.antlib.eclipse.libmod;

import com.bea.workshop.cmdline.antlib.eclipse.IImportParticipant;
import com.bea.workshop.cmdline.antlib.eclipse.IWorkspaceMetadata;
import com.bea.workshop.cmdline.antlib.eclipse.ImportContext;
import com.bea.workshop.cmdline.antlib.eclipse.wtp.ProjectFacetsUtil;
import com.bea.workshop.cmdline.antlib.eclipse.wtp.WtpUtil;
import com.bea.workshop.common.util.DomUtil;
import com.bea.workshop.common.util.fileio.virtualfs.VirtualFileSystem;
import com.bea.workshop.wls.core.j2eelib.LibraryModule;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRegistry;
import com.bea.workshop.wls.core.j2eelib.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.Path;
import org.w3c.dom.Element;

public class EarLibraryModuleClasspathBuilderParticipant implements IImportParticipant {

  public EarLibraryModuleClasspathBuilderParticipant() {
  }

  public void execute(ImportContext context) {
    // Non-EAR projects get neither the reference nor the property below, because the method
    // returns before either is set.
    if (!ProjectFacetsUtil.hasEarProjectFacet(context.getProjectDir()))
      return;

    // Created before the try so that a failure anywhere inside it still leaves a path, possibly
    // empty or partial, to register below.
    Path classpath = new Path(context.getAntProject());

    try {

      IWorkspaceMetadata wsmd = context.getWorkspaceMetadata();

      ILibraryModuleRegistryProvider prov = wsmd.getAdapter(ILibraryModuleRegistryProvider.class);
      LibraryModuleRegistry reg = prov.getLibraryModuleRegistry();

      File pjdir = wsmd.getProjectDirectory(context.getProjectDir().getName());

      VirtualFileSystem vfs = WtpUtil.createVirtualFileSystem(pjdir, context);

      // Only the first match is used when the virtual file system maps the path to several files;
      // with no match the path stays empty.
      File[] matches = vfs.resolve("META-INF/weblogic-application.xml");
      
      if (matches.length>0) {
    
        File weblogicApplicationXml = matches[0].getAbsoluteFile();

        Element root = DomUtil.root(weblogicApplicationXml);

        Iterable<Element> librefs = DomUtil.elements(root, "library-ref");

        List<LibraryModuleRef> libraryModuleRefs = new ArrayList<LibraryModuleRef>();

        // A missing child element yields null from getElementContent, so a library-ref without
        // version elements becomes a reference with null versions.
        for (Element libref : librefs) {
          // now consume it
          String libraryName = getElementContent("library-name", libref);
          String specVersionStr = getElementContent("specification-version", libref);
          String implVersionStr = getElementContent("implementation-version", libref);

          Version specVersion = null;
          if (specVersionStr != null)
            specVersion = new Version(specVersionStr);

          Version implVersion = null;
          if (implVersionStr != null)
            implVersion = new Version(implVersionStr);

          // The final true allows newer versions, which matches convert in
          // LibraryModuleContainerResolver when no "exact" segment is given.
          LibraryModuleRef ref = new LibraryModuleRef(libraryName, specVersion, implVersion, true);

          libraryModuleRefs.add(ref);
        }

        // Every library-ref is parsed before any is resolved, so an exception while reading one
        // stops the method before any location is added.
        for (LibraryModuleRef ref : libraryModuleRefs) {
          LibraryModule libraryModule = reg.resolve(ref);

          List<com.bea.workshop.wls.core.j2eelib.ClasspathEntry> entries =
            libraryModule.getClasspathEntries();

          for (com.bea.workshop.wls.core.j2eelib.ClasspathEntry entry : entries) {
            File location = entry.getLocation();

            classpath.createPathElement().setLocation(location);
          }
        }

       }
    } catch (Exception e) {
      // Any exception is only printed; execution continues and registers whatever path has been
      // built so far.
      e.printStackTrace();
    }

    context.addReference("ear.application.library.classpath", classpath);
    
    // add beehive home dir
    String wlHome = context.getProperty("wl.home");
    // For example, wl.home "/opt/wl" gives "/opt/wl/beehive/apache-beehive-svn-snapshot".
    String beehiveHome = wlHome + "/beehive/apache-beehive-svn-snapshot";
    context.setProperty("apache.beehive.home", beehiveHome);
  }

  // convenience method for consuming library-ref elements
  private String getElementContent(String elementName, Element base) {
    // Returns null when DomUtil finds no such element under base, and its text content otherwise,
    // so callers can tell an absent value from a present one.
    Element e = DomUtil.element(base, elementName);
    if (e == null)
      return null;
    return e.getTextContent();
  }
}
