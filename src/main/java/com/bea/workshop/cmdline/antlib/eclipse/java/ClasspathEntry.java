package com.bea.workshop.cmdline.antlib.eclipse.java;

import java.io.File;

/**
 * A raw classpath entry: a file or folder, or another project of the workspace by name.
 */
public final class ClasspathEntry
{
    public enum Type
    {
        FILE,
        PROJECT
    }
    
    private final Type type;
    private final Object entity;
    
    public ClasspathEntry( final File file )
    {
        this.type = Type.FILE;
        this.entity = file;
    }
    
    public ClasspathEntry( final String pjname )
    {
        this.type = Type.PROJECT;
        this.entity = pjname;
    }
    
    public Type getType()
    {
        return this.type;
    }
    
    /**
     * The File of a FILE entry, the project name of a PROJECT entry.
     */
    public Object getEntity()
    {
        return this.entity;
    }
}
