package com.bea.workshop.cmdline.antlib.eclipse.java;

import java.io.File;

/**
 * A source folder of the imported project, with its comma-separated include and exclude patterns
 * and its output folder.
 */
public final class JavaSrcDirInfo
{
    public File dir;
    public String include;
    public String exclude;
    public File output;
}
