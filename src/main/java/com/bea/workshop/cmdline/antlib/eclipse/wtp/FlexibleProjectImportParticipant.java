package com.bea.workshop.cmdline.antlib.eclipse.wtp;

import com.bea.workshop.cmdline.antlib.eclipse.IImportParticipant;
import com.bea.workshop.cmdline.antlib.eclipse.IWorkspaceMetadata;
import com.bea.workshop.cmdline.antlib.eclipse.ImportContext;
import com.bea.workshop.cmdline.antlib.eclipse.java.JavaSrcDirInfo;
import com.bea.workshop.common.util.DomUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Import participant which sets the ant properties "resource.N.path", "resource.N.prefix",
 * "resource.N.include", and "resource.N.exclude" to convey location and layout information about
 * resources needed for WTP flexible project resources. N is counting from 1.
 */
public final class FlexibleProjectImportParticipant implements IImportParticipant {

  /**
   * Decided once, when the class is loaded. On Windows, source paths get backslashes so they join
   * cleanly with the project path.
   */
  private static final boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Win");

  /**
   * Captures the project name from handles such as "module:/resource/util/util". Handles of any
   * other form are ignored.
   */
  private static final Pattern DEP_MODULE_PATTERN_PROJECT =
    Pattern.compile("module:/resource/([^/]*)/[^/]*");

  public FlexibleProjectImportParticipant() {
  }

  public void execute(ImportContext context) {
    IWorkspaceMetadata wsmd = context.getWorkspaceMetadata();
    File pjdir = context.getProjectDir();
    String pjpath = pjdir.getPath();

    File dotcomponentfile = WtpUtil.getComponentMetadataFile(pjdir);
    // Projects without component metadata set no resource or referenced.component properties.
    if (dotcomponentfile == null)
      return;

    // build up the set of project resources which must be copied in *or ln -s*
    // (This could include .j java, .jsp, .xml etc. files)
    Set<Link> links = new HashSet<Link>();
    // Links go into a set, so identical links from several modules yield a single property group.
    for (Element e1 : DomUtil.elements(DomUtil.root(dotcomponentfile), "wb-module")) {
      @SuppressWarnings("unchecked")
      Map<File, JavaSrcDirInfo> srcpaths =
        (Map<File, JavaSrcDirInfo>) context.getCookie("java.src.paths");

      for (Element e2 : DomUtil.elements(e1, "wb-resource")) {
        Link link = new Link();
        link.source = e2.getAttribute("source-path");
        // Ensures a leading separator before joining. For example, "WebContent" under project
        // "/ws/p" becomes "/ws/p/WebContent".
        if (!link.source.startsWith("/"))
          link.source = "/" + link.source;
        if (IS_WINDOWS)
          link.source = link.source.replace('/', '\\');
        link.source = pjpath + link.source;
        link.target = e2.getAttribute("deploy-path");
        // Drops the leading "/" of deploy-path. "/" alone becomes the package root "", and
        // "/WEB-INF/classes" becomes "WEB-INF/classes".
        if (link.target.length() == 1)
          link.target = "";
        else
          link.target = link.target.substring(1);

        link.include = "**/*.*";
        link.exclude = "";

        File srcfile = new File(link.source);
        // Matches only when the File built here equals a key of java.src.paths, so both must use
        // the same path form.
        if (srcpaths != null && srcpaths.containsKey(srcfile)) {
          JavaSrcDirInfo sd = srcpaths.get(srcfile);

          // Java sources and class files are left out of the source directory;
          // the output directory is linked to the same target instead.
          link.include = sd.include;
          link.exclude = sd.exclude;
          if (link.exclude.length() != 0)
            link.exclude = link.exclude + ",";
          link.exclude = link.exclude + "**/*.java,**/*.class";

          // The compiled output goes to the same target, so class files take the place of the
          // excluded sources in the package.
          Link outputLink = new Link();
          outputLink.source = sd.output.getPath();
          outputLink.target = link.target;
          outputLink.include = "**/*.*";
          outputLink.exclude = "";
          links.add(outputLink);
        }
        links.add(link);
      }

      // If this project is a WLS EAR Project, take special action for utility java projects.
      boolean isWlsEarProject = ProjectFacetsUtil.hasWlsEarProjectFacet(pjdir);
      // Restarts at 1 for each wb-module, so a later module reuses the same referenced.component
      // numbers.
      int referencedComponentsCounter = 0;
      for (Element e2 : DomUtil.elements(e1, "dependent-module")) {
        String targetPath = e2.getAttribute("deploy-path");
        if (targetPath.length() == 1)
          targetPath = "";
        else
          targetPath = targetPath.substring(1);
        String handleValue = e2.getAttribute("handle");
        Matcher matcher = DEP_MODULE_PATTERN_PROJECT.matcher(handleValue);
        if (matcher.matches()) {
          String type = "project";
          String pjname = matcher.group(1);
          File refpjdir = wsmd.getProjectDirectory(pjname);
          String handle = refpjdir.getAbsolutePath();
          // In WLS EAR projects, utility projects are placed under APP-INF/lib regardless of their
          // deploy-path.
          if (isWlsEarProject && ProjectFacetsUtil.hasUtilityProjectFacet(refpjdir)) {
            targetPath = "APP-INF/lib";
          }
          referencedComponentsCounter = referencedComponentsCounter + 1;
          String prefix = "referenced.component." + referencedComponentsCounter;
          context.setProperty(prefix + ".type", type);
          context.setProperty(prefix + ".handle", handle);
          context.setProperty(prefix + ".target.path", targetPath);
        }
       
      }
    }

    // For each resource that must be linked/copied, create an ant property:
    // resource.N.path:
    // Path to a file or directory to copy to the package directory of the build that produces
    // the EAR for this project.
    // resource.N.prefix:
    // Directory path relative to the package directory.
    // resource.N.include
    // comma separated list of file selection patterns.
    // resource.N.exclude
    // comma separated list of file selection patterns.
    // Where "N" starts at 1.
    int counter = 0;
    // N follows the iteration order of the HashSet, not the order in the component file.
    for (Link link : links) {
      counter = counter + 1;
      String prefix = "resource." + counter;
      context.setProperty(prefix + ".path", link.source);
      context.setProperty(prefix + ".prefix", link.target);
      context.setProperty(prefix + ".include", link.include);
      context.setProperty(prefix + ".exclude", link.exclude);
    }
  }

  /**
   * equals and hashCode cover all four fields, so only exact duplicates collapse. Every field must
   * be non-null before a Link is added to the set.
   */
  private static final class Link {
    String source;

    String target;

    String include;

    String exclude;

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Link))
        return false;
      Link link = (Link) obj;
      return source.equals(link.source) && target.equals(link.target)
        && include.equals(link.include) && exclude.equals(link.exclude);
    }

    @Override
    public int hashCode() {
      return source.hashCode() + target.hashCode() + include.hashCode() + exclude.hashCode();
    }
  }

}
