/*
 * Tests the import of projects described by component and facet files. It covers deployed
 * resources with their prefixes and filters, dependent modules and their target paths, EAR utility
 * jars placed under APP-INF/lib, the application libraries container, and server runtime
 * containers defined either in Eclipse prefs or in workspace.xml. setUp gives every test a
 * workspace.xml and a utility-facet project util for the others to reference.
 */
package com.bea.workshop.cmdline.antlib.eclipse.wtp;

import static com.bea.workshop.cmdline.antlib.eclipse.TestWorkspace.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.cmdline.antlib.eclipse.TestWorkspace;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public final class WtpImportTest {

  /**
   * Runtime container prefix; the runtime id is appended.
   */
  private static final String RUNTIME_CON =
    "org.eclipse.jst.server.core.container/org.eclipse.jst.server.core.runtimeTarget/";

  @Rule
  public final TestWorkspace ws = new TestWorkspace();

  @Before
  public void setUp() throws Exception {
    ws.write("workspace.xml", "<workspace/>");
    ws.write("util/.settings/org.eclipse.wst.common.project.facet.core.xml",
      "<faceted-project><installed facet='jst.utility' version='1.0'/></faceted-project>");
  }

  private String f(String relpath) {
    return ws.file(relpath).getPath();
  }

  /**
   * Writes a component file with a single module holding the given resources and dependencies.
   */
  private void component(String pjname, String content) throws Exception {
    ws.write(pjname + "/.settings/org.eclipse.wst.common.component",
      "<project-modules><wb-module>" + content + "</wb-module></project-modules>");
  }

  @Test
  public void importsFlexibleProjectResources() throws Exception {
    ws.write("web/.classpath", "<classpath><classpathentry kind='src' path='src' excluding='x/**'/>"
      + "<classpathentry kind='output' path='build/classes'/></classpath>");
    // Maps WebContent to the root and src to WEB-INF/classes, and depends on the util project and
    // on a classpath jar.
    component("web", "<wb-resource deploy-path='/' source-path='/WebContent'/>"
      + "<wb-resource deploy-path='/WEB-INF/classes' source-path='/src'/>"
      + "<dependent-module deploy-path='/WEB-INF/lib' handle='module:/resource/util/util'/>"
      + "<dependent-module deploy-path='/WEB-INF/lib' handle='module:/classpath/lib/x.jar'/>");

    Project p = ws.importProject("web");

    Set<String> resources = new HashSet<String>();
    // Resources are numbered from 1, and the loop stops at the first missing number; a set is used
    // because the order is not checked.
    for (int n = 1; p.getProperty("resource." + n + ".path") != null; n++) {
      String prefix = "resource." + n;
      resources.add(p.getProperty(prefix + ".path") + " > " + p.getProperty(prefix + ".prefix") + " + "
        + p.getProperty(prefix + ".include") + " - " + p.getProperty(prefix + ".exclude"));
    }
    assertEquals(new HashSet<String>(Arrays.asList(f("web/WebContent") + " >  + **/*.* - ",
      f("web/src") + " > WEB-INF/classes + **/*.* - x/**,**/*.java,**/*.class",
      f("web/build/classes") + " > WEB-INF/classes + **/*.* - ")), resources);
    // Only the project dependency is listed; the classpath jar gives no second component.
    assertEquals("project", p.getProperty("referenced.component.1.type"));
    assertEquals(f("util"), p.getProperty("referenced.component.1.handle"));
    assertEquals("WEB-INF/lib", p.getProperty("referenced.component.1.target.path"));
    assertNull(p.getProperty("referenced.component.2.type"));
  }

  @Test
  public void putsUtilityProjectsOfWlsEarUnderAppInfLib() throws Exception {
    // With the wls.ear facet next to jst.ear, a utility project deployed to "/" is placed under
    // APP-INF/lib.
    ws.write("ear/.settings/org.eclipse.wst.common.project.facet.core.xml",
      "<faceted-project><installed facet='jst.ear'/><installed facet='wls.ear'/></faceted-project>");
    component("ear", "<dependent-module deploy-path='/' handle='module:/resource/util/util'/>");

    assertEquals("APP-INF/lib", ws.importProject("ear").getProperty("referenced.component.1.target.path"));
  }

  @Test
  public void resolvesEarApplicationLibrariesContainer() throws Exception {
    component("ear", "<wb-resource deploy-path='/' source-path='/EarContent'/>");
    // Each item probes a case. a.JAR has an upper-case extension, notes.txt is not a jar, and
    // dir.jar is a folder.
    ws.write("ear/EarContent/APP-INF/lib/b.jar", "");
    ws.write("ear/EarContent/APP-INF/lib/a.JAR", "");
    ws.write("ear/EarContent/APP-INF/lib/notes.txt", "");
    ws.file("ear/EarContent/APP-INF/lib/dir.jar").mkdirs();
    ws.file("ear/EarContent/APP-INF/classes").mkdirs();
    // The first container names the EAR project after the slash; the second names none.
    ws.write("web/.classpath", "<classpath>"
      + "<classpathentry kind='con' path='com.bea.workshop.wls.core.AppLibrariesContainer/ear'/>"
      + "<classpathentry kind='con' path='com.bea.workshop.wls.core.AppLibrariesContainer'/></classpath>");

    Project p = ws.importProject("web");

    // The jars come in name order with a.JAR included, followed by APP-INF/classes; notes.txt and
    // the folder dir.jar are left out.
    assertEquals(Arrays.asList(f("ear/EarContent/APP-INF/lib/a.JAR"), f("ear/EarContent/APP-INF/lib/b.jar"),
      f("ear/EarContent/APP-INF/classes")), path(p, "java.classpath"));
    // A container path without the EAR project is not resolved.
    assertTrue(ws.log().contains("Could not resolve classpath container."));
  }

  private void assertRuntimeContainerResolves() throws Exception {
    ws.write("rt/lib/a.jar", "");
    ws.write("rt/lib/readme.txt", "");
    // Only wls is defined in the setups below. The other two ids are either undefined or point to
    // a missing folder.
    ws.write("web/.classpath", "<classpath><classpathentry kind='con' path='" + RUNTIME_CON + "wls'/>"
      + "<classpathentry kind='con' path='" + RUNTIME_CON + "unknown'/>"
      + "<classpathentry kind='con' path='" + RUNTIME_CON + "gone'/></classpath>");

    Project p = ws.importProject("web");

    // Only the jar from the runtime folder is added; readme.txt is skipped.
    assertEquals(Arrays.asList(f("rt/lib/a.jar")), path(p, "java.classpath"));
    // Neither the unknown nor the missing runtime logs an unresolved-container message.
    assertFalse(ws.log(), ws.log().contains("Could not resolve"));
  }

  @Test
  public void resolvesServerRuntimeContainerInEclipseWorkspace() throws Exception {
    // In the properties file, "\=" reads as "=" and "\n" as a newline, so the value is an XML list
    // of runtimes whose wls entry has the absolute rt/lib location.
    ws.write(".metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.wst.server.core.prefs",
      "runtimes=<?xml version\\=\"1.0\"?>\\n<runtimes><runtime id\\=\"wls\" location\\=\"" + f("rt/lib")
        + "\"/></runtimes>\n");
    assertRuntimeContainerResolves();
  }

  @Test
  public void resolvesServerRuntimeContainerInStandinWorkspace() throws Exception {
    // Replaces setUp's empty workspace.xml. The wls location is relative to the workspace, and
    // gone points to a folder that does not exist.
    ws.write("workspace.xml",
      "<workspace><server-runtimes><runtime id='wls' location='rt/lib'/>"
        + "<runtime id='gone' location='no/such/dir'/></server-runtimes></workspace>");
    assertRuntimeContainerResolves();
  }
}
