/*
 * Tests the Java import participant on a set of linked projects written in setUp. app has source
 * folders with patterns and its own output, a reference to the project util, relative, absolute
 * and workspace-absolute jars, and an unknown container. util exports some entries and keeps
 * others private. The tests check the numbered java.src properties, the source and output paths,
 * the resolved java.classpath reference, the annotation-processing properties and failures, and
 * that the public static classpath methods give the same results as the import.
 */
package com.bea.workshop.cmdline.antlib.eclipse.java;

import static com.bea.workshop.cmdline.antlib.eclipse.TestWorkspace.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.workshop.cmdline.antlib.eclipse.ImportContext;
import com.bea.workshop.cmdline.antlib.eclipse.StandinWorkspaceMetadata;
import com.bea.workshop.cmdline.antlib.eclipse.TestWorkspace;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public final class JavaImportParticipantTest
{
    @Rule
    public final TestWorkspace ws = new TestWorkspace();
    
    /**
     * Absolute path of a jar in the temporary root, outside the workspace folder, used to check
     * that an absolute lib path stays as given.
     */
    private String abslib;
    
    @Before
    public void setUp() throws Exception
    {
        this.abslib = this.ws.newFile( "abs.jar" ).getPath();
        
        // "/util" with a leading slash names a workspace project. "/util/lib/u.jar" is a
        // workspace-absolute jar. The container path names nothing that resolves.
        this.ws.write( "app/.classpath", "<classpath>"
            + "<classpathentry kind='src' path='src' including='**/*.java|*.xml' excluding='x/**'/>"
            + "<classpathentry kind='src' path='gen' output='gen-bin'/>"
            + "<classpathentry kind='src' path='/util'/>"
            + "<classpathentry kind='lib' path='lib/a.jar'/>"
            + "<classpathentry kind='lib' path='" + this.abslib + "'/>"
            + "<classpathentry kind='lib' path='/util/lib/u.jar'/>"
            + "<classpathentry kind='con' path='no.such.container/x'/>"
            + "<classpathentry kind='output' path='bin'/></classpath>" );
        // Only /base, e.jar and b.jar are exported; /other and private.jar are not, so they must
        // not reach app's classpath.
        this.ws.write( "util/.classpath", "<classpath>"
            + "<classpathentry kind='src' path='src'/>"
            + "<classpathentry kind='src' path='/other'/>"
            + "<classpathentry kind='src' path='/base' exported='true'/>"
            + "<classpathentry kind='lib' path='lib/e.jar' exported='true'/>"
            + "<classpathentry kind='lib' path='/base/lib/b.jar' exported='true'/>"
            + "<classpathentry kind='lib' path='lib/private.jar'/>"
            + "<classpathentry kind='output' path='classes'/></classpath>" );
        // a.jar and e.jar are never written, yet they appear in the expected classpath.
        this.ws.write( "util/lib/u.jar", "" );
        this.ws.write( "base/lib/b.jar", "" );
        // other and base each get a .classpath with just an output folder; base's "bin" shows up
        // among util's exports.
        this.ws.write( "other/.classpath", "<classpath><classpathentry kind='output' path='bin'/></classpath>" );
        this.ws.write( "base/.classpath", "<classpath><classpathentry kind='output' path='bin'/></classpath>" );
    }
    
    /**
     * Absolute path under the workspace, in the form the import writes into properties.
     */
    private String f( final String relpath )
    {
        return this.ws.file( relpath ).getPath();
    }
    
    @Test
    public void importsSourcesOutputsAndClasspath() throws Exception
    {
        final Project p = this.ws.importProject( "app" );
        
        // Source folders are numbered from 0 in classpath order. The "|" separators of the
        // including attribute come back as commas. The first folder has no output of its own, so
        // it gets the default app/bin.
        assertEquals( f( "app/src" ), p.getProperty( "java.src.0.dir" ) );
        assertEquals( "src", p.getProperty( "java.src.0.relative" ) );
        assertEquals( "**/*.java,*.xml", p.getProperty( "java.src.0.include" ) );
        assertEquals( "x/**", p.getProperty( "java.src.0.exclude" ) );
        assertEquals( f( "app/bin" ), p.getProperty( "java.src.0.output" ) );
        assertEquals( "**/*.*", p.getProperty( "java.src.1.include" ) );
        assertEquals( f( "app/gen-bin" ), p.getProperty( "java.src.1.output" ) );
        // The "/util" src entry is a project reference, not a source folder, so there are only
        // indexes 0 and 1.
        assertNull( p.getProperty( "java.src.2.dir" ) );
        assertEquals( f( "app/src" ) + File.pathSeparator + f( "app/gen" ), p.getProperty( "java.sourcepath" ) );
        // Two output folders: app/bin and app/gen-bin.
        assertEquals( 2, p.getProperty( "java.outpath" ).split( File.pathSeparator ).length );
        
        // The project reference gives util's exports: its sources, exported jar, output and the
        // exports of the exported project base, but not the unexported reference to other. The
        // exported workspace path /base/lib/b.jar is found in the project base.
        assertEquals( Arrays.asList( f( "util/src" ), f( "base/bin" ), f( "util/lib/e.jar" ), f( "base/lib/b.jar" ),
                                     f( "util/classes" ),
                                     f( "app/lib/a.jar" ), this.abslib, f( "util/lib/u.jar" ) ),
                      path( p, "java.classpath" ) );
        // The log is the failure message, so a failing run shows what was logged.
        assertTrue( this.ws.log(), this.ws.log().contains( "Could not resolve classpath container." ) );
        assertTrue( this.ws.log().contains( "no.such.container/x" ) );
    }
    
    @Test
    public void leavesProjectWithoutClasspathUntouched() throws Exception
    {
        // plain has files but no .classpath.
        this.ws.write( "plain/readme.txt", "" );
        
        final Project p = this.ws.importProject( "plain" );
        
        assertNull( p.getProperty( "java.sourcepath" ) );
        assertNull( p.getReference( "java.classpath" ) );
    }
    
    @Test
    public void publicClasspathCallsGiveWhatTheImportUses() throws Exception
    {
        final Project p = this.ws.importProject( "app" );
        // Task is abstract; an empty anonymous subclass is enough to give the ImportContext a
        // project.
        final Task task = new Task() {};
        task.setProject( p );
        // The context uses the workspace folder, app as the project directory and no options.
        final ImportContext context = new ImportContext( task, new StandinWorkspaceMetadata( this.ws.dir ),
                                                         this.ws.file( "app" ), Collections.<String,String>emptyMap() );
        
        final List<ClasspathEntry> raw = JavaImportParticipant.getRawClasspath( context, "app" );
        
        // The four raw entries are the util reference and the three jars, with u.jar already
        // mapped to a file inside util. app's source folders, its output and the unresolved
        // container are not in the list.
        assertEquals( ClasspathEntry.Type.PROJECT, raw.get( 0 ).getType() );
        assertEquals( "util", raw.get( 0 ).getEntity() );
        assertEquals( new File( f( "util/lib/u.jar" ) ), raw.get( 3 ).getEntity() );
        assertEquals( 4, raw.size() );
        
        final List<String> resolved = new ArrayList<String>();
        
        // Converted to path strings so the list can be compared with the elements of the Ant path.
        for( final File file : JavaImportParticipant.getResolvedClasspath( context, this.ws.file( "app" ) ) )
            resolved.add( file.getPath() );
        
        assertEquals( path( p, "java.classpath" ), resolved );
        // Looking up by project name and by project directory gives equal lists.
        assertEquals( JavaImportParticipant.getResolvedClasspath( context, "app" ),
                      JavaImportParticipant.getResolvedClasspath( context, this.ws.file( "app" ) ) );
    }
    
    private void writeApt( final String factorypath ) throws Exception
    {
        // The generated source folder has its own output, gen-classes, which the import is
        // expected to report as the class directory.
        this.ws.write( "apt/.classpath", "<classpath><classpathentry kind='src' path='src'/>"
            + "<classpathentry kind='src' path='.apt_generated' output='gen-classes'/>"
            + "<classpathentry kind='output' path='bin'/></classpath>" );
        this.ws.write( "apt/.factorypath", "<factorypath>" + factorypath + "</factorypath>" );
        // Processor options use placeholders: %ROOT%, %PROJECT.DIR%, a classpath variable %LIBS%,
        // and an unknown %UNKNOWN%.
        this.ws.write( "apt/.settings/org.eclipse.jdt.apt.core.prefs", "org.eclipse.jdt.apt.genSrcDir=.apt_generated\n"
            + "org.eclipse.jdt.apt.processorOptions/a=%ROOT%/x;y\n"
            + "org.eclipse.jdt.apt.processorOptions/b=%PROJECT.DIR%|%LIBS%/z|%UNKNOWN%\n" );
    }
    
    @Test
    public void importsAnnotationProcessingSettings() throws Exception
    {
        // Placing the runtime prefs under .metadata defines the classpath variable LIBS for this
        // Eclipse workspace. The Java literal writes two backslashes into the file.
        this.ws.write( ".metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.jdt.core.prefs",
                       "org.eclipse.jdt.core.classpathVariable.LIBS=/opt/my\\\\libs\n" );
        // Of these entries only p1 and p2 should end up on the factory path. off.jar is disabled,
        // skip.jar is excluded by the option, and the PLUGIN kind is logged as unsupported.
        writeApt( "<factorypathentry kind='EXTJAR' id='/opt/p1.jar' enabled='true'/>"
            + "<factorypathentry kind='VARJAR' id='LIBS/p2.jar' enabled='true'/>"
            + "<factorypathentry kind='EXTJAR' id='/opt/off.jar' enabled='false'/>"
            + "<factorypathentry kind='EXTJAR' id='/opt/skip.jar' enabled='true'/>"
            + "<factorypathentry kind='PLUGIN' id='some.plugin' enabled='true'/>" );
        
        // The option value is a ";" list; "other" matches no entry and has no effect.
        final Project p = this.ws.importProject( "apt", "skipAnnotationProcessors=/opt/skip.jar;other" );
        
        // Ant's path reads the backslash as a separator, while apt.options keeps it doubled.
        assertEquals( Arrays.asList( new File( "/opt/p1.jar" ).getPath(), new File( "/opt/my/libs/p2.jar" ).getPath() ),
                      path( p, "apt.factory.path" ) );
        assertTrue( this.ws.log().contains( "Path kind PLUGIN is not supported." ) );
        assertEquals( f( "apt/.apt_generated" ), p.getProperty( "apt.src.output.dir" ) );
        assertEquals( f( "apt/gen-classes" ), p.getProperty( "apt.src.class.dir" ) );
        // Worked example: "%ROOT%/x;y" becomes "a=<ws>/x\;y", because the ";" inside a value is
        // escaped as the options are joined with ";". In b, %PROJECT.DIR% becomes the apt folder,
        // %LIBS% becomes the variable's absolute form, and %UNKNOWN% is kept as written.
        assertEquals( "a=" + this.ws.dir.getPath() + "/x\\;y;b=" + f( "apt" ) + "|" + new File( "/opt/my\\\\libs" ).getAbsolutePath()
                      + "/z|%UNKNOWN%", p.getProperty( "apt.options" ) );
        
        // Without the apt prefs, the generated source folder is the default one.
        this.ws.file( "apt/.settings/org.eclipse.jdt.apt.core.prefs" ).delete();
        // Each import uses a fresh project; the src entry still names .apt_generated, so the
        // result is the same.
        assertEquals( f( "apt/.apt_generated" ), this.ws.importProject( "apt" ).getProperty( "apt.src.output.dir" ) );
    }
    
    @Test
    public void unknownFactoryPathVariableFailsTheImport() throws Exception
    {
        // Here LIBS comes from workspace.xml with a location relative to the workspace folder, so
        // p2.jar resolves to ws/libs/p2.jar.
        this.ws.write( "workspace.xml", "<workspace><classpath-variables>"
            + "<variable name='LIBS' location='libs'/></classpath-variables></workspace>" );
        writeApt( "<factorypathentry kind='VARJAR' id='LIBS/p2.jar' enabled='true'/>"
            + "<factorypathentry kind='VARJAR' id='NOPE/p3.jar' enabled='true'/>" );
        // The project is made first so its references can still be read after the import throws.
        final Project p = this.ws.newProject();
        
        try
        {
            this.ws.importProject( p, "apt" );
            fail();
        }
        catch( final BuildException ex )
        {
            // The unknown variable NOPE makes the whole import fail with this message.
            assertTrue( ex.getMessage(), ex.getMessage().contains( "Metadata import failed." ) );
        }
        
        // p2.jar, listed before the failing entry, was already set on the path, and the log names
        // the entry that failed.
        assertEquals( Arrays.asList( f( "libs/p2.jar" ) ), path( p, "apt.factory.path" ) );
        assertTrue( this.ws.log().contains( "NOPE/p3.jar" ) );
    }
}
