/*
 * Reads the classpath variables of a NativeWorkspaceMetadata from its JDT preferences file, once,
 * when WorkspaceMetadata.getAdapter constructs this class. Lookups then only read the loaded map.
 * If the file is missing, the map stays empty and every lookup returns null; if the file cannot be
 * read, construction fails with a BuildException.
 */
package com.bea.workshop.cmdline.antlib.eclipse.java;

import com.bea.workshop.cmdline.antlib.eclipse.IWorkspaceMetadata;
import com.bea.workshop.cmdline.antlib.eclipse.NativeWorkspaceMetadata;
import com.bea.workshop.common.util.PropertyMap;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * The classpath variables of an Eclipse workspace, read once from the JDT preferences. A workspace
 * without that file has none.
 */
public final class NativeJavaWorkspaceMetadata implements IJavaWorkspaceMetadata
{
    private static final String JDT_PREFS_FILE
        = ".metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.jdt.core.prefs";
    
    private static final String CLASSPATH_VARIABLE_KEY_PREFIX = "org.eclipse.jdt.core.classpathVariable.";
    
    private final PropertyMap prefs = new PropertyMap();
    
    public NativeJavaWorkspaceMetadata( final IWorkspaceMetadata wsmd )
    {
        // The cast holds because getAdapter adds the prefix Native only when called on a
        // NativeWorkspaceMetadata.
        final File wsdir = ( (NativeWorkspaceMetadata) wsmd ).getWorkspaceDirectory();
        final File prefsFile = new File( wsdir, JDT_PREFS_FILE );
        
        if( prefsFile.exists() )
        {
            try
            {
                this.prefs.read( prefsFile );
            }
            catch( final IOException ex )
            {
                throw new BuildException( ex );
            }
        }
    }
    
    public File resolveClasspathVariable( final String name )
    {
        // For example, the name JRE_LIB is looked up under the key
        // org.eclipse.jdt.core.classpathVariable.JRE_LIB, and its value is used as a path
        // unchanged.
        final String path = this.prefs.get( CLASSPATH_VARIABLE_KEY_PREFIX + name );
        
        return path == null ? null : new File( path );
    }
}
