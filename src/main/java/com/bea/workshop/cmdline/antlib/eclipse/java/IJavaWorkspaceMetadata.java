package com.bea.workshop.cmdline.antlib.eclipse.java;

import java.io.File;

/**
 * The Java settings of a workspace, handed out by IWorkspaceMetadata.getAdapter.
 */
public interface IJavaWorkspaceMetadata
{
    /**
     * @return the classpath variable's location, or null when the variable is unknown
     */
    File resolveClasspathVariable( String name );
}
