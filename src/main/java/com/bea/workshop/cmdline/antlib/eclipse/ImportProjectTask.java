/*
 * Imports a named project as an Ant task: the workspace folder comes from the property
 * workspace.dir, and its kind is chosen by whether it holds a .metadata folder. The task then
 * checks that the project folder exists and gathers the nested options into a map. It builds one
 * ImportContext and runs each participant registered in META-INF/services on it, in registered
 * order. Because the participants share that one context, cookies set by an earlier participant
 * are visible to later ones.
 */
package com.bea.workshop.cmdline.antlib.eclipse;

import com.bea.workshop.common.util.ServiceProviderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Imports one project of the workspace named by the property workspace.dir into the running build:
 * every registered IImportParticipant runs in turn on the project.
 */
public final class ImportProjectTask extends Task {

  private String name;

  private final List<Option> options = new ArrayList<Option>();

  public void setName(String name) {
    this.name = name;
  }

  public Option createOption() {
    Option option = new Option();
    options.add(option);
    return option;
  }

  @Override
  public void execute() {
    if (name == null)
      throw new BuildException("The attribute name is required.", getLocation());
    String wsdirstr = getProject().getProperty("workspace.dir");
    if (wsdirstr == null)
      throw new BuildException("The property workspace.dir is not set.", getLocation());

    // A relative workspace.dir is resolved against the Ant project's base directory.
    File wsdir = getProject().resolveFile(wsdirstr);
    IWorkspaceMetadata wsmd;
    // The kind chosen here also decides the adapters: IJavaWorkspaceMetadata becomes
    // NativeJavaWorkspaceMetadata or StandinJavaWorkspaceMetadata.
    if (new File(wsdir, ".metadata").isDirectory())
      wsmd = new NativeWorkspaceMetadata(wsdir);
    else
      wsmd = new StandinWorkspaceMetadata(wsdir);
    if (!wsmd.isProjectAvailable(name))
      throw new BuildException("Project " + name + " is not in the workspace " + wsdir + ".", getLocation());

    Map<String, String> opts = new HashMap<String, String>();
    // A later option with the same name replaces an earlier one, and an option without a value
    // maps to null.
    for (Option option : options)
      opts.put(option.name, option.value);

    ImportContext context = new ImportContext(this, wsmd, wsmd.getProjectDirectory(name), opts);
    for (IImportParticipant participant : ServiceProviderUtil.getServiceProviders(IImportParticipant.class))
      participant.execute(context);
  }

  /**
   * A nested option, read by the participants through ImportContext.getOption.
   */
  public static final class Option {

    private String name;

    private String value;

    public void setName(String name) {
      this.name = name;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }
}
