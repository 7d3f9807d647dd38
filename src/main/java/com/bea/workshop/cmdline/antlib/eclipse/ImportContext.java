package com.bea.workshop.cmdline.antlib.eclipse;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * What the import participants share while one project is imported: the project, its workspace,
 * the running Ant project, the task's options and the cookies that one participant passes on to
 * the next.
 */
public final class ImportContext {

  private final Task task;

  private final IWorkspaceMetadata wsmd;

  private final File pjdir;

  private final Map<String, String> options;

  private final Map<String, Object> cookies = new HashMap<String, Object>();

  public ImportContext(Task task, IWorkspaceMetadata wsmd, File pjdir, Map<String, String> options) {
    this.task = task;
    this.wsmd = wsmd;
    this.pjdir = pjdir;
    this.options = options;
  }

  public File getProjectDir() {
    return pjdir;
  }

  public IWorkspaceMetadata getWorkspaceMetadata() {
    return wsmd;
  }

  public Project getAntProject() {
    return task.getProject();
  }

  /**
   * Like Ant's property task, this leaves a property that is already set as it is.
   */
  public void setProperty(String name, String value) {
    getAntProject().setNewProperty(name, value);
  }

  public String getProperty(String name) {
    return getAntProject().getProperty(name);
  }

  public void addReference(String name, Object value) {
    getAntProject().addReference(name, value);
  }

  public void setCookie(String name, Object value) {
    cookies.put(name, value);
  }

  public Object getCookie(String name) {
    return cookies.get(name);
  }

  public void warn(String message) {
    task.log(message, Project.MSG_WARN);
  }

  public void error(String message) {
    task.log(message, Project.MSG_ERR);
  }

  public String getOption(String name) {
    return options.get(name);
  }
}
