/*
 * Tests how library-module classpath containers are resolved in both kinds of workspace, and how
 * an EAR project's library references are collected. A module listed in the .metadata registry is
 * an archive that gets unpacked under the registry folder. A module declared in workspace.xml as a
 * plain jar is put on the classpath as it is. An EAR that references a module gets its APP-INF/lib
 * jars unpacked under .temp and exposed as a separate reference, which is absent for non-EAR
 * projects.
 */
package com.bea.workshop.cmdline.antlib.eclipse.libmod;

import static com.bea.workshop.cmdline.antlib.eclipse.TestWorkspace.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.cmdline.antlib.eclipse.TestWorkspace;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;

public final class LibraryModuleImportTest {

  /**
   * Container prefix; the rest of the path is name, match mode and version, e.g.
   * "mylib/exact/1.0".
   */
  private static final String LIBMOD_CON = "com.bea.workshop.wls.j2eelib/";

  @Rule
  public final TestWorkspace ws = new TestWorkspace();

  /**
   * Checks that an unpacked file lies under the given workspace folder, has the given ending and
   * exists on disk.
   */
  private void assertUnpacked(String path, String under, String end) {
    assertTrue(path, path.startsWith(ws.file(under).getPath()) && path.endsWith(end) && new File(path).exists());
  }

  @Test
  public void resolvesLibraryModuleContainerInEclipseWorkspace() throws Exception {
    // z.jar is added before y.jar, yet the expected classpath lists y.jar first.
    ws.jar("libs/mylib.war", "", "WEB-INF/classes/a/A.class", "WEB-INF/lib/z.jar", "WEB-INF/lib/y.jar", "index.jsp");
    String regdir = ".metadata/.plugins/com.bea.workshop.wls.core/libraries";
    // The location is relative to the libraries folder; its four "../" steps climb from the
    // four-segment regdir back to the workspace root.
    ws.write(regdir + "/registry.xml", "<libraries><library location='../../../../libs/mylib.war' name='mylib'"
      + " specVersion='1.0' implVersion='1.0.1'/></libraries>");
    // Two container entries for mylib give only three classpath entries in total.
    ws.write("app/.classpath", "<classpath><classpathentry kind='con' path='" + LIBMOD_CON + "mylib/exact/1.0'/>"
      + "<classpathentry kind='con' path='" + LIBMOD_CON + "mylib/exact/1.1'/></classpath>");

    Project p = ws.importProject("app");

    List<String> cp = path(p, "java.classpath");
    assertEquals(cp.toString(), 3, cp.size());
    // The module's classes folder comes first, then its WEB-INF/lib jars in name order.
    assertUnpacked(cp.get(0), regdir, "WEB-INF" + File.separator + "classes");
    assertUnpacked(cp.get(1), regdir, "y.jar");
    assertUnpacked(cp.get(2), regdir, "z.jar");
    // An empty log means no warning was logged for either entry.
    assertEquals("", ws.log());
  }

  @Test
  public void resolvesLibraryModuleContainerInStandinWorkspace() throws Exception {
    // The module's name and spec version come only from the manifest, since the workspace.xml
    // entry gives neither.
    ws.jar("libs/shared.jar", "Extension-Name: shared\nSpecification-Version: 2.1\n");
    ws.write("workspace.xml",
      "<workspace><library-modules><module location='libs/shared.jar'/></library-modules></workspace>");
    ws.write("app/.classpath", "<classpath>"
      + "<classpathentry kind='con' path='" + LIBMOD_CON + "shared/newer/2.0'/></classpath>");

    // Spec 2.1 is at least 2.0, so "newer/2.0" resolves, and the jar itself, not an unpacked copy,
    // goes on the classpath.
    assertEquals(Arrays.asList(ws.file("libs/shared.jar").getPath()), path(ws.importProject("app"), "java.classpath"));
  }

  @Test
  public void collectsEarApplicationLibraryClasspath() throws Exception {
    ws.jar("libs/ejblib.ear", "", "APP-INF/lib/x.jar", "META-INF/application.xml");
    // The module has spec 1.2, while the library-ref below asks for 1.0.
    ws.write("workspace.xml", "<workspace><library-modules>"
      + "<module location='libs/ejblib.ear' name='ejblib' specVersion='1.2'/></library-modules></workspace>");
    // The jst.ear facet makes this an EAR project.
    ws.write("ear/.settings/org.eclipse.wst.common.project.facet.core.xml",
      "<faceted-project><installed facet='jst.ear' version='1.4'/></faceted-project>");
    ws.write("ear/.settings/org.eclipse.wst.common.component",
      "<project-modules><wb-module><wb-resource deploy-path='/' source-path='/EarContent'/></wb-module></project-modules>");
    ws.write("ear/EarContent/META-INF/weblogic-application.xml",
      "<weblogic-application xmlns='http://www.bea.com/ns/weblogic/weblogic-application'><library-ref>"
        + "<library-name>ejblib</library-name><specification-version>1.0</specification-version>"
        + "</library-ref></weblogic-application>");
    // A non-EAR project, used to check that the EAR-only results do not appear elsewhere.
    ws.write("web/.classpath", "<classpath/>");
    Project p = ws.newProject();
    // wl.home is set so the import can derive the home property checked below.
    p.setProperty("wl.home", "/opt/wl");

    ws.importProject(p, "ear");

    List<String> cp = path(p, "ear.application.library.classpath");
    assertEquals(cp.toString(), 1, cp.size());
    // The EAR module's APP-INF/lib jar is unpacked under the workspace's .temp folder.
    assertUnpacked(cp.get(0), ".temp", "x.jar");
    assertEquals("/opt/wl/beehive/apache-beehive-svn-snapshot", p.getProperty("apache.beehive.home"));

    // importProject(name) uses a new project, so nothing carries over from the EAR import.
    Project web = ws.importProject("web");
    assertNull(web.getReference("ear.application.library.classpath"));
    assertNull(web.getProperty("apache.beehive.home"));
  }
}
