package com.bea.workshop.cmdline.antlib.eclipse;

/**
 * One step of a project import. The participants are registered in META-INF/services and run in
 * that order, each turning part of the project's metadata into Ant properties and references.
 */
public interface IImportParticipant {
  void execute(ImportContext context);
}
