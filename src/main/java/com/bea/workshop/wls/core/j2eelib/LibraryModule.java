package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.common.util.fileio.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A shared library: a .jar, .war or .ear archive, or such a folder. A folder without one of
 * these extensions is a war when it holds WEB-INF, an ear when it holds APP-INF, else a jar.
 */
public final class LibraryModule {

  final String name;

  final Version specVersion;

  final Version implVersion;

  private final File location;

  private final File tempdir;

  /**
   * The folder that holds the library's contents: the library itself, or where it was unpacked.
   */
  private File root;

  /**
   * Opens the library. A name or version left null is taken from the library's manifest
   * (Extension-Name, Specification-Version, Implementation-Version). The two Object arguments are
   * not used; the one caller passes null. Archives are unpacked under tempdir when their
   * classpath entries are first asked for.
   */
  public LibraryModule(File location, String name, Version specVersion, Version implVersion,
    Object unused1, Object unused2, File tempdir) throws IOException {
    this.location = location;
    this.tempdir = tempdir;

    Manifest manifest = null;
    if (location.isDirectory()) {
      File mf = new File(location, JarFile.MANIFEST_NAME);
      if (mf.isFile()) {
        try (InputStream in = new FileInputStream(mf)) {
          manifest = new Manifest(in);
        }
      }
    }
    else {
      try (JarFile jar = new JarFile(location)) {
        manifest = jar.getManifest();
      }
    }
    Attributes attrs = manifest == null ? new Attributes() : manifest.getMainAttributes();

    this.name = name != null ? name : attrs.getValue(Attributes.Name.EXTENSION_NAME);
    this.specVersion = specVersion != null ? specVersion
      : toVersion(attrs.getValue(Attributes.Name.SPECIFICATION_VERSION));
    this.implVersion = implVersion != null ? implVersion
      : toVersion(attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
  }

  /**
   * A jar gives itself; a war its WEB-INF/classes and WEB-INF/lib jars; an ear its APP-INF/classes
   * and APP-INF/lib jars.
   */
  public List<ClasspathEntry> getClasspathEntries() throws IOException {
    List<ClasspathEntry> entries = new ArrayList<ClasspathEntry>();
    String ext = FileUtil.getExtension(location).toLowerCase();
    String infdir;
    if (ext.equals("war") || !ext.equals("ear") && new File(location, "WEB-INF").isDirectory())
      infdir = "WEB-INF";
    else if (ext.equals("ear") || new File(location, "APP-INF").isDirectory())
      infdir = "APP-INF";
    else {
      entries.add(new ClasspathEntry(location));
      return entries;
    }

    if (root == null)
      root = location.isDirectory() ? location : unpack(infdir + "/");
    File classes = new File(root, infdir + "/classes");
    if (classes.isDirectory())
      entries.add(new ClasspathEntry(classes));
    File[] jars = new File(root, infdir + "/lib").listFiles(FileUtil.getExtensionFilter(new String[] { "jar" }));
    if (jars != null) {
      Arrays.sort(jars);
      for (File jar : jars)
        entries.add(new ClasspathEntry(jar));
    }
    return entries;
  }

  /**
   * Unpacks the archive's entries under prefix into a folder of tempdir named after the archive.
   */
  private File unpack(String prefix) throws IOException {
    File dir = new File(tempdir, location.getName() + "-"
      + Integer.toHexString(location.getAbsolutePath().hashCode()));
    try (ZipFile zip = new ZipFile(location)) {
      for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
        ZipEntry entry = en.nextElement();
        if (entry.isDirectory() || !entry.getName().startsWith(prefix))
          continue;
        File f = new File(dir, entry.getName());
        f.getParentFile().mkdirs();
        try (InputStream in = zip.getInputStream(entry)) {
          Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    return dir;
  }

  private static Version toVersion(String verstr) {
    return verstr == null ? null : new Version(verstr);
  }
}
