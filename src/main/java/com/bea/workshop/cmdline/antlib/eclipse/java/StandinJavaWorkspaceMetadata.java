/*
 * Maps variable names to locations, taken from the workspace.xml of a StandinWorkspaceMetadata
 * when getAdapter constructs this class. Calling getContents here is what first reads that file.
 * Without a classpath-variables element the map stays empty, and every lookup returns null.
 */
package com.bea.workshop.cmdline.antlib.eclipse.java;

import com.bea.workshop.cmdline.antlib.eclipse.IWorkspaceMetadata;
import com.bea.workshop.cmdline.antlib.eclipse.StandinWorkspaceMetadata;
import com.bea.workshop.common.util.TreeNode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The classpath variables of a stand-in workspace: the "classpath-variables" children of its
 * workspace.xml, each with a name and a location.
 */
public final class StandinJavaWorkspaceMetadata implements IJavaWorkspaceMetadata
{
    private final Map<String,File> variables = new HashMap<String,File>();
    
    public StandinJavaWorkspaceMetadata( final IWorkspaceMetadata wsmd )
    {
        final StandinWorkspaceMetadata swsmd = (StandinWorkspaceMetadata) wsmd;
        final TreeNode vars = swsmd.getContents().getChildNode( "classpath-variables" );
        
        if( vars != null )
        {
            // Every child element counts, whatever its name; when a name repeats, the later one
            // wins.
            for( final TreeNode node : vars.getChildNodes() )
            {
                final String location = (String) node.getAttribute( "location" );
                // A relative location is resolved against the workspace folder: libs/a under /ws
                // becomes /ws/libs/a.
                this.variables.put( (String) node.getAttribute( "name" ), swsmd.derelativize( location ) );
            }
        }
    }
    
    public File resolveClasspathVariable( final String name )
    {
        return this.variables.get( name );
    }
}
