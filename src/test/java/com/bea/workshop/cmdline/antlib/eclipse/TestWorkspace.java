/*
 * A JUnit rule that gives each test a fresh workspace folder, helpers to fill it with files and
 * jars, and a way to run the antlib import task against it. before() creates the "ws" folder that
 * every helper resolves paths against. newProject() makes an Ant project whose warnings and errors
 * go to one buffer, which all projects of the same test share. importProject() then writes a
 * build.xml with the task outside any target, so Ant runs it while configuring the project, and
 * the project comes back holding the imported properties and references.
 */
package com.bea.workshop.cmdline.antlib.eclipse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.types.Path;
import org.junit.rules.TemporaryFolder;

/**
 * A rule giving each test a workspace folder to write, and the import task run on it from a build
 * file that takes the task from the antlib, as users do.
 */
public final class TestWorkspace extends TemporaryFolder {

  /**
   * Workspace root; it is null until before() has run, so helpers only work inside a test.
   */
  public File dir;

  /**
   * Every project from newProject() logs here, so log() holds the output of all imports in the
   * test so far.
   */
  private final ByteArrayOutputStream log = new ByteArrayOutputStream();

  @Override
  protected void before() throws Throwable {
    // Creates the temporary root first; newFolder needs it to exist.
    super.before();
    dir = newFolder("ws");
  }

  public File file(String relpath) {
    return new File(dir, relpath);
  }

  public File write(String relpath, String content) throws IOException {
    File f = file(relpath);
    // Creates missing parent folders so nested paths such as "app/.settings/x.prefs" work; an
    // existing file is overwritten.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /**
   * An archive with these manifest lines ("Name: value", may be empty) and these empty entries.
   */
  public File jar(String relpath, String manifest, String... entries) throws IOException {
    File f = file(relpath);
    f.getParentFile().mkdirs();
    // The trailing newline ends the last header so Manifest parses it; with an empty manifest
    // string the text is "Manifest-Version: 1.0\n\n".
    byte[] mf = ("Manifest-Version: 1.0\n" + manifest + "\n").getBytes(StandardCharsets.UTF_8);
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f), new Manifest(new ByteArrayInputStream(mf)))) {
      // Each entry is written with no data.
      for (String entry : entries)
        out.putNextEntry(new ZipEntry(entry));
    }
    return f;
  }

  public Project newProject() {
    Project project = new Project();
    project.init();
    project.setProperty("workspace.dir", dir.getPath());
    DefaultLogger logger = new DefaultLogger();
    // Only warnings and errors are kept, so a test can expect an empty log when an import goes
    // well.
    logger.setMessageOutputLevel(Project.MSG_WARN);
    logger.setOutputPrintStream(new PrintStream(log, true));
    logger.setErrorPrintStream(new PrintStream(log, true));
    project.addBuildListener(logger);
    return project;
  }

  /**
   * Imports the project; each option is "name=value".
   */
  public Project importProject(Project project, String name, String... options) throws IOException {
    // The antlib URI in the namespace makes Ant load the task from the library's antlib
    // definitions.
    StringBuilder xml = new StringBuilder("<project xmlns:e='antlib:com.bea.workshop.cmdline.antlib.eclipse'>");
    xml.append("<e:import-project name='").append(name).append("'>");
    for (String option : options) {
      // The limit of 2 lets a value contain "="; an option with no "=" leaves nv[1] missing and
      // throws.
      String[] nv = option.split("=", 2);
      xml.append("<option name='").append(nv[0]).append("' value='").append(nv[1]).append("'/>");
    }
    xml.append("</e:import-project></project>");
    // Each call overwrites the same build.xml in the workspace root.
    ProjectHelper.configureProject(project, write("build.xml", xml.toString()));
    return project;
  }

  public Project importProject(String name, String... options) throws IOException {
    return importProject(newProject(), name, options);
  }

  /**
   * The warnings and errors logged so far.
   */
  public String log() {
    return log.toString();
  }

  public static List<String> path(Project project, String refid) {
    Path path = project.getReference(refid);
    // Returns null when no reference exists; otherwise it gives the path's elements in order.
    return path == null ? null : Arrays.asList(path.list());
  }
}
