/*
 * Reads a project's .classpath, .factorypath and apt prefs files and publishes what they describe
 * as Ant properties and references through the ImportContext. execute first collects the source
 * folders and output folders and sets the java.src.N.*, java.sourcepath and java.outpath
 * properties. It then stores the source map as the "java.src.paths" cookie, fills the
 * java.classpath Path from getResolvedClasspath, and lastly calls importAptMetadata, which reads
 * that cookie back. getRawClasspath turns entries into file or project-name ClasspathEntry values,
 * and getResolvedClasspath expands project entries through getProjectExports, which recurses
 * through exported project references. Container entries are passed to IContainerResolver service
 * providers, which are loaded once per class load.
 */
package com.bea.workshop.cmdline.antlib.eclipse.java;

import com.bea.workshop.cmdline.antlib.eclipse.IImportParticipant;
import com.bea.workshop.cmdline.antlib.eclipse.IWorkspaceMetadata;
import com.bea.workshop.cmdline.antlib.eclipse.ImportContext;
import com.bea.workshop.common.util.DomUtil;
import com.bea.workshop.common.util.PropertyMap;
import com.bea.workshop.common.util.ServiceProviderUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;
import org.w3c.dom.Element;

public final class JavaImportParticipant implements IImportParticipant
{
    /**
     * Prefs keys with this prefix become apt options, and the option name is the remainder, e.g.
     * "org.eclipse.jdt.apt.processorOptions/foo" gives "foo".
     */
    private static final String APT_OPTION_KEY_PREFIX = "org.eclipse.jdt.apt.processorOptions/";
    /**
     * The value of this import option is a ';'-separated list of factory path entry ids to leave
     * out of apt.factory.path.
     */
    private static final String APT_SKIP_PROCESSORS_OPTION = "skipAnnotationProcessors";
    
    private static final Collection<IContainerResolver> resolvers;
    
    static
    {
        // resolve asks these providers in iteration order and uses the first non-null answer.
        resolvers = ServiceProviderUtil.getServiceProviders( IContainerResolver.class );
    }
    
    public void execute( final ImportContext context )
    {
        final File pjdir = context.getProjectDir();
        final File dotClasspathFile = new File( pjdir, ".classpath" );
        
        // Without a .classpath nothing is published: no java.* properties, no java.classpath
        // reference, and the apt metadata is not read either.
        if( ! dotClasspathFile.exists() )
            return;
        
        final Element root = DomUtil.root( dotClasspathFile );

        File defaultOutputDirectory = null;
        
        // A separate first pass finds the default output folder, so src entries listed before the
        // output entry still get it; if several output entries exist, the last one wins.
        for( final Element el : DomUtil.elements( root, "classpathentry" ) )
        {
            if( el.getAttribute( "kind" ).equals( "output" ) )
            {
                defaultOutputDirectory = new File( pjdir, el.getAttribute( "path" ) );
            }
        }

        final Map<File,JavaSrcDirInfo> srcpaths = new LinkedHashMap<File,JavaSrcDirInfo>();
        
        for( final Element el : DomUtil.elements( root, "classpathentry" ) )
        {
            final String kind = el.getAttribute( "kind" );
            final String path = el.getAttribute( "path" );
            
            // A src path with a leading '/' names another project; getRawClasspath handles those,
            // so only this project's own folders are listed here.
            if( kind.equals( "src" ) && ! path.startsWith( "/" ) )
            {
                final JavaSrcDirInfo sd = new JavaSrcDirInfo();
                sd.dir = new File( pjdir, path );
                // getAttribute returns an empty string for an absent attribute, so an entry
                // without "including" falls back to every file.
                sd.include = convertFilePattern( el.getAttribute( "including" ) );
                
                if( sd.include.length() == 0 )
                    sd.include = "**/*.*";
                
                sd.exclude = convertFilePattern( el.getAttribute( "excluding" ) );
                
                final String output = el.getAttribute( "output" );
                
                if( output.length() == 0 )
                {
                    sd.output = defaultOutputDirectory;
                }
                else
                {
                    sd.output = new File( pjdir, output );
                }
                
                // The index is the number of folders already stored, so the first src entry writes
                // java.src.0.dir, the second java.src.1.dir. Two entries with the same dir share
                // one map slot, so the following entry reuses the number and overwrites those
                // properties.
                final String prefix = "java.src." + srcpaths.size();
                
                context.setProperty( prefix + ".dir", sd.dir.getPath() );
                context.setProperty( prefix + ".relative", path );
                context.setProperty( prefix + ".include", sd.include );
                context.setProperty( prefix + ".exclude", sd.exclude );
                context.setProperty( prefix + ".output", sd.output.getPath() );
                
                srcpaths.put( sd.dir, sd );
            }
        }
        
        final StringBuilder srcpathsbuf = new StringBuilder();
        // A set, so an output folder shared by several source folders is listed once; HashSet
        // order is not defined, so the order within java.outpath can vary.
        final Set<File> outpaths = new HashSet<File>();
        // Joined with the platform separator, e.g. "/p/src:/p/gen" on Unix or "C:\p\src;C:\p\gen"
        // on Windows.
        final String sep = System.getProperty( "path.separator" );
        
        for( final JavaSrcDirInfo srcdir : srcpaths.values() )
        {
            if( srcpathsbuf.length() > 0 )
                srcpathsbuf.append( sep );
            
            srcpathsbuf.append( srcdir.dir.getPath() );
            outpaths.add( srcdir.output );
        }
        
        context.setProperty( "java.sourcepath", srcpathsbuf.toString() );
        
        // importAptMetadata reads this map back through getJavaSrcPathsFromContext, so the cookie
        // must be set before it is called.
        context.setCookie( "java.src.paths", srcpaths );
        
        final StringBuilder outpathsbuf = new StringBuilder();
        
        for( final File outputPath : outpaths )
        {
            if( outpathsbuf.length() > 0 )
                outpathsbuf.append( sep );
            
            outpathsbuf.append( outputPath.getPath() );
        }
        
        context.setProperty( "java.outpath", outpathsbuf.toString() );
        
        final Path classpath = new Path( context.getAntProject() );
        
        // The reference is registered while the Path is still empty; elements added below land in
        // the same object.
        context.addReference( "java.classpath", classpath );
        
        for( final File cpe : getResolvedClasspath( context, pjdir ) )
        {
            classpath.createPathElement().setLocation( cpe );
        }
        
        try
        {
            importAptMetadata( context );
        }
        catch( final IOException ex )
        {
            // Wrapped so the IOException from reading the apt files fails the build without
            // execute declaring it.
            throw new BuildException( ex );
        }
    }
    
    /**
     * Returns the project-name part of a workspace path, e.g. "/common/lib/a.jar" gives start 1,
     * end 7 and "common"; with no further '/', the rest of the string is returned.
     */
    private static String getFirstSegment( final String path )
    {
        final int start = path.startsWith( "/" ) ? 1 : 0;
        int end = path.indexOf( '/', start + 1 );
        
        if( end == -1 )
            end = path.length();
        
        return path.substring( start, end );
    }
    
    /**
     * Skips the leading '/' and returns what follows the next one, e.g. "/common/lib/a.jar" gives
     * index 7 and "lib/a.jar"; with no second '/', index is -1 and the whole path is returned.
     */
    private static String getPathAfterFirstSegment( final String path )
    {
        final int index = path.indexOf( '/', 1 );
        
        return path.substring( index + 1 );
    }
    
    /**
     * Looks up the project's directory by name and reads that project's .classpath.
     */
    public static List<ClasspathEntry> getRawClasspath( final ImportContext context, final String pjname )
    {
        final IWorkspaceMetadata wsmd = context.getWorkspaceMetadata();
        final File pjdir = wsmd.getProjectDirectory( pjname );
        
        return getRawClasspath( context, pjdir );
    }
    
    /**
     * Returns entries in .classpath order. Project references and lib entries become one entry
     * each, containers become whatever their resolver returns, and src folders of the project
     * itself and every other kind are skipped. A missing .classpath gives an empty, unmodifiable
     * list.
     */
    public static List<ClasspathEntry> getRawClasspath( final ImportContext context, final File pjdir )
    {
        final List<ClasspathEntry> cpentries = new ArrayList<ClasspathEntry>();
        
        final IWorkspaceMetadata wsmd = context.getWorkspaceMetadata();
        final File dotClasspathFile = new File( pjdir, ".classpath" );
        
        if( ! dotClasspathFile.exists() )
            return Collections.emptyList();
        
        final Element root = DomUtil.root( dotClasspathFile );

        for( final Element el : DomUtil.elements( root, "classpathentry" ) )
        {
            final String kind = el.getAttribute( "kind" );
            final String path = el.getAttribute( "path" );
            
            if( kind.equals( "src" ) )
            {
                if( path.startsWith( "/" ) )
                {
                    cpentries.add( new ClasspathEntry( path.substring( 1 ) ) );
                }
            }
            else if( kind.equals( "lib" ) )
            {
                File f = null;
                
                // A workspace path such as "/other/lib/x.jar" is looked up under the named project
                // first; if that project is unavailable or the file is not there, the path is used
                // as a plain filesystem path.
                if( path.startsWith( "/" ) )
                {
                    final String pjname = JavaImportParticipant.getFirstSegment( path );
                    
                    if( wsmd.isProjectAvailable( pjname ) )
                    {
                        final File d = wsmd.getProjectDirectory( pjname );
                        final String relpath = JavaImportParticipant.getPathAfterFirstSegment( path );
                        
                        f = new File( d, relpath );
                    }
                    
                    if( f == null || ! f.exists() )
                    {
                        f = new File( path );
                    }
                }
                else
                {
                    f = new File( path );
                    
                    // A relative lib path is taken against this project's directory, e.g.
                    // "lib/a.jar" becomes pjdir/lib/a.jar.
                    if( ! f.isAbsolute() )
                    {
                        f = new File( pjdir, path );
                    }
                }
                
                cpentries.add( new ClasspathEntry( f ) );
            }
            else if( kind.equals( "con" ) )
            {
                // The path is the container id, which the registered resolvers expand; an unknown
                // container only warns and adds nothing.
                cpentries.addAll( resolve( context, pjdir, path ) );
            }
        }
        
        return cpentries;
    }

    public static List<File> getResolvedClasspath( final ImportContext context, final String pjname )
    {
        final IWorkspaceMetadata wsmd = context.getWorkspaceMetadata();
        final File pjdir = wsmd.getProjectDirectory( pjname );
        
        return getResolvedClasspath( context, pjdir );
    }
    
    /**
     * Keeps the raw order and expands each project entry in place into that project's exports;
     * duplicates are not removed.
     */
    public static List<File> getResolvedClasspath( final ImportContext context, final File pjdir )
    {
        final List<ClasspathEntry> raw = getRawClasspath( context, pjdir );
        final List<File> resolved = new ArrayList<File>( raw.size() );
        
        for( final ClasspathEntry cpe : raw )
        {
            if( cpe.getType() == ClasspathEntry.Type.FILE )
            {
                resolved.add( (File) cpe.getEntity() );
            }
            else if( cpe.getType() == ClasspathEntry.Type.PROJECT )
            {
                resolved.addAll( getProjectExports( context, (String) cpe.getEntity() ) );
            }
            else
            {
                // Only FILE and PROJECT entries are expected; any other type stops the build with
                // an unchecked exception.
                throw new IllegalStateException();
            }
        }
        
        return resolved;
    }
    
    /**
     * Builds what a project contributes to a project that depends on it: its own source folders
     * and output folder always, plus libs, containers and project references only when marked
     * exported="true".
     */
    private static List<File> getProjectExports( final ImportContext context, final String pjname )
    {
        final IWorkspaceMetadata wsmd = context.getWorkspaceMetadata();
        final File pjdir = wsmd.getProjectDirectory( pjname );
        final File dotClasspathFile = new File( pjdir, ".classpath" );
        
        if( ! dotClasspathFile.exists() )
            return Collections.emptyList();
        
        final Element root = DomUtil.root( dotClasspathFile );
        final List<File> result = new ArrayList<File>();
        
        for( final Element el : DomUtil.elements( root, "classpathentry" ) )
        {
            final String kind = el.getAttribute( "kind" );
            final String path = el.getAttribute( "path" );
            final String exported = el.getAttribute( "exported" );
            
            if( kind.equals( "src" ) )
            {
                // Only a project reference marked exported is followed, and one that is not is
                // left out. Every other src entry is added as a directory under this project.
                if( path.startsWith( "/" ) )
                {
                    if( exported.equals( "true" ) )
                        result.addAll( getProjectExports( context, path.substring( 1 ) ) );
                }
                else
                {
                    result.add( new File( pjdir, path ) );
                }
            }
            else if( kind.equals( "lib" ) && exported.equals( "true" ) )
            {
                File f = null;
                
                // A workspace path is looked up under the named project, as in getRawClasspath.
                if( path.startsWith( "/" ) && wsmd.isProjectAvailable( getFirstSegment( path ) ) )
                {
                    f = new File( wsmd.getProjectDirectory( getFirstSegment( path ) ), getPathAfterFirstSegment( path ) );
                }
                
                // Same fallback as for lib entries in getRawClasspath, and a relative path is
                // again taken against this project's directory.
                if( f == null || ! f.exists() )
                {
                    f = new File( path );
                    
                    if( ! f.isAbsolute() )
                    {
                        f = new File( pjdir, path );
                    }
                }
                
                result.add( f );
            }
            else if( kind.equals( "con" ) && exported.equals( "true" ) )
            {
                // Container results are expanded like the resolved classpath, so a project
                // returned by a resolver contributes its exports too.
                for( final ClasspathEntry cpe : resolve( context, pjdir, path ) )
                {
                    if( cpe.getType() == ClasspathEntry.Type.FILE )
                    {
                        result.add( (File) cpe.getEntity() );
                    }
                    else if( cpe.getType() == ClasspathEntry.Type.PROJECT )
                    {
                        result.addAll( getProjectExports( context, (String) cpe.getEntity() ) );
                    }
                    else
                    {
                        throw new IllegalStateException();
                    }
                }
            }
            else if( kind.equals( "output" ) )
            {
                // The output folder holds the compiled classes, so it is part of what the project
                // exports.
                result.add( new File( pjdir, path ) );
            }
        }
        
        return result;
    }
    
    /**
     * The container path is split into segments, e.g. "A/B/C" gives ["A","B","C"], for the
     * resolvers; a resolver returns null to decline.
     */
    private static List<ClasspathEntry> resolve( final ImportContext context, final File pjdir, final String path )
    {
        final String[] segments = path.split( "/" );
        
        for( final IContainerResolver resolver : resolvers )
        {
            final List<ClasspathEntry> cpentries = resolver.resolve( context, pjdir, segments );
            
            if( cpentries != null )
            {
                return cpentries;
            }
        }
        
        // When every resolver declines, the build goes on with two warnings and no entries for
        // this container.
        context.warn( "Could not resolve classpath container." );
        context.warn( path );
        
        return Collections.emptyList();
    }
    
    /**
     * Publishes apt.factory.path, apt.src.output.dir, apt.src.class.dir and apt.options; nothing
     * is set when the project has no .factorypath.
     */
    private void importAptMetadata( final ImportContext context ) throws IOException
    {
        final File pjdir = context.getProjectDir();
        final File dotFactorypathFile = new File( pjdir, ".factorypath" );
        
        if( ! dotFactorypathFile.exists() )
            return;
        
        final Set<String> processorsToSkip = new HashSet<String>();
        final String processorsToSkipStr = context.getOption( APT_SKIP_PROCESSORS_OPTION );
        
        // With the option absent, no processor is skipped.
        if( processorsToSkipStr != null )
        {
            for( final String processor : processorsToSkipStr.split( ";" ) )
                processorsToSkip.add( processor );
        }
        
        Path factorypath = null;
        
        final Element root = DomUtil.root( dotFactorypathFile );
        final IWorkspaceMetadata wsmd = context.getWorkspaceMetadata();
        final IJavaWorkspaceMetadata jwsmd = wsmd.getAdapter( IJavaWorkspaceMetadata.class );
        
        for( final Element el : DomUtil.elements( root, "factorypathentry" ) )
        {
            final String id = el.getAttribute( "id" );
            
            // An entry is used only when enabled and its id is not in the skip list.
            if( el.getAttribute( "enabled" ).equals( "true" ) && ! processorsToSkip.contains( id ) )
            {
                File path;
                final String kind = el.getAttribute( "kind" );
                
                if( kind.equals( "EXTJAR" ) )
                {
                    // For this kind the id is itself the jar's filesystem path.
                    path = new File( id );
                }
                else if( kind.equals( "VARJAR" ) )
                {
                    // The id is split at its first '/', e.g. "LIBS/x/y.jar" gives variable "LIBS"
                    // and relative path "x/y.jar", which is then taken under the variable's
                    // directory.
                    final int pos = id.indexOf( '/' );
                    final String var = id.substring( 0, pos );
                    final String relpath = id.substring( pos + 1 );
                    final File varpath = jwsmd.resolveClasspathVariable( var );
                    
                    // An unknown variable fails the whole import, whereas an unsupported entry
                    // kind only warns.
                    if( varpath == null )
                    {
                        context.error( "Could not resolve apt factory path entry. Unknown classpath variable." );
                        context.error( id );
                        throw new BuildException( "Metadata import failed." );
                    }
                    
                    path = new File( varpath, relpath );
                }
                else
                {
                    // Other entry kinds are skipped with a warning.
                    context.warn( "Could not resolve apt factory path entry. Path kind " + kind + " is not supported." );
                    context.warn( id );
                    continue;
                }
                
                // The Path is created on the first usable entry, so the apt.factory.path reference
                // exists only when at least one entry was added.
                if( factorypath == null )
                {
                    factorypath = new Path( context.getAntProject() );
                    context.addReference( "apt.factory.path", factorypath );
                }
                
                factorypath.createPathElement().setLocation( path );
            }
        }
        
        final File settingsFile = new File( pjdir, ".settings/org.eclipse.jdt.apt.core.prefs" );
        final PropertyMap contents = new PropertyMap();
        
        // With no prefs file the map stays empty, so the defaults below apply and apt.options ends
        // up empty.
        if( settingsFile.exists() )
            contents.read( settingsFile );
        
        String srcOutputDir = contents.get( "org.eclipse.jdt.apt.genSrcDir" );
        
        // A key left at its default is not written to the prefs.
        if( srcOutputDir == null )
            srcOutputDir = ".apt_generated";
        
        // The folder is taken under the project directory, e.g. ".apt_generated" becomes
        // pjdir/.apt_generated, and that path replaces the relative text in the property.
        final File srcOutputFile = new File( pjdir, srcOutputDir );
        
        srcOutputDir = srcOutputFile.getPath();
        
        context.setProperty( "apt.src.output.dir", srcOutputDir );
        
        final Map<File,JavaSrcDirInfo> srcpaths = getJavaSrcPathsFromContext( context );
        
        // When the generated source folder is also a listed source folder, its output folder
        // becomes apt.src.class.dir; otherwise that property is not set.
        for( final JavaSrcDirInfo srcdir : srcpaths.values() )
        {
            if( srcdir.dir.equals( srcOutputFile ) )
            {
                context.setProperty( "apt.src.class.dir", srcdir.output.getPath() );
                break;
            }
        }
        
        final StringBuilder opt = new StringBuilder();
        
        for( final Map.Entry<String,String> entry : contents.entrySet() )
        {
            final String key = entry.getKey();
            final String value = entry.getValue();
            
            // Options are joined with ';', e.g. key prefix+"foo" with value "a;b" adds "foo=a\;b",
            // the escape keeping each ';' inside a value apart from the separators.
            if( key.startsWith( APT_OPTION_KEY_PREFIX ) )
            {
                if( opt.length() > 0 )
                    opt.append( ';' );
                
                opt.append( key.substring( APT_OPTION_KEY_PREFIX.length() ) );
                opt.append( '=' );
                opt.append( prepareAptOptionValue( value, context, jwsmd ) );
            }
        }
        
        context.setProperty( "apt.options", opt.toString() );
    }
    
    /**
     * Copies an option value while replacing %ROOT% with the workspace.dir property, %PROJECT.DIR%
     * with the project's absolute path and %NAME% with a known classpath variable's directory.
     * Setting i to the closing '%' makes the loop resume after it, e.g. "%ROOT%/x" with
     * workspace.dir "C:\ws" gives "C:\\ws/x".
     */
    private String prepareAptOptionValue( final String option,
                                          final ImportContext context,
                                          final IJavaWorkspaceMetadata jwsmd )
    {
        final StringBuilder result = new StringBuilder();
        final int n = option.length();
        
        for( int i = 0; i < n; i++ )
        {
            final char ch = option.charAt( i );
            
            if( ch == '%' )
            {
                final int startOfVar = i + 1;
                final int second = option.indexOf( '%', startOfVar );
                
                if( second != -1 )
                {
                    final String var = option.substring( startOfVar, second );
                    
                    if( var.equals( "ROOT" ) )
                    {
                        final String path = context.getProperty( "workspace.dir" );
                        result.append( escapeBackslashes( path ) );
                        i = second;
                    }
                    else if( var.equals( "PROJECT.DIR" ) )
                    {
                        final String path = context.getProjectDir().getAbsolutePath();
                        result.append( escapeBackslashes( path ) );
                        i = second;
                    }
                    else
                    {
                        final File varpath = jwsmd.resolveClasspathVariable( var );
                        
                        if( varpath != null )
                        {
                            result.append( escapeBackslashes( varpath.getAbsolutePath() ) );
                            i = second;
                        }
                        else
                        {
                            // For an unknown name only the '%' is copied and scanning resumes
                            // right after it, so the name itself is copied as plain text.
                            result.append( '%' );
                        }
                    }
                }
                else
                {
                    // A '%' with no second one, such as the closing '%' of an unknown variable,
                    // is kept too.
                    result.append( '%' );
                }
            }
            else if( ch == '\\' )
            {
                // Literal backslashes are doubled just as in substituted paths, so the value
                // escapes backslashes and ';' the same way throughout.
                result.append( "\\\\" );
            }
            else if( ch == ';' )
            {
                result.append( "\\;" );
            }
            else
            {
                result.append( ch );
            }
        }
        
        return result.toString();
    }
    
    /**
     * Doubles each backslash, e.g. "C:\ws" becomes "C:\\ws".
     */
    private static String escapeBackslashes( final String str )
    {
        return str.replace( "\\", "\\\\" );
    }
    
    private static String convertFilePattern( final String pattern )
    {
        return pattern.replace( '|', ',' );
    }
    
    /**
     * Returns the map stored by execute under the same key; the cast is unchecked because the
     * cookie is kept without its generic type.
     */
    @SuppressWarnings( "unchecked" )
    private static Map<File,JavaSrcDirInfo> getJavaSrcPathsFromContext( final ImportContext context )
    {
        return (Map<File,JavaSrcDirInfo>) context.getCookie( "java.src.paths" );
    }
}
