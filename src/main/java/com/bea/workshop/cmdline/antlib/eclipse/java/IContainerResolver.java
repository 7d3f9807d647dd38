package com.bea.workshop.cmdline.antlib.eclipse.java;

import com.bea.workshop.cmdline.antlib.eclipse.ImportContext;

import java.io.File;
import java.util.List;

/**
 * Expands a classpath container ("con" entry) of one type. The path is the container path split
 * at its slashes.
 */
public interface IContainerResolver
{
    /**
     * @return the container's entries, or null when the container is not of this resolver's type
     */
    List<ClasspathEntry> resolve( ImportContext context, File pjdir, String[] path );
}
