/*
 * Tests Main's command-line handling by starting each case in a separate JVM through run, with
 * user.home set to a fresh temporary directory and stdout and stderr captured in temporary files.
 * For cases that open a window, this class is the child's main class: its main calls Main.main,
 * waits for a showing MainFrm and prints the title, bounds, some control values and the editor
 * text for the test to compare.
 */
package zalvevia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import zalvevia.bc.BCScreen;
import zalvevia.ui.MainFrm;

/** The command line of Main, each case in a child JVM. */
public class CommandLineTest
{
	private static final ResourceBundle RES = ResourceBundle.getBundle( "resources.zalvevia" );


	/** Runs Main (or this class as probe) in a child JVM; [0] exit code, [1] stdout, [2] stderr. */
	static String[] run( String mainClass, String home, String... args ) throws Exception
	{
		File out = File.createTempFile( "out", ".txt" );
		File err = File.createTempFile( "err", ".txt" );
		// Five fixed entries precede the arguments: the running JVM's java launcher, the user.home
		// setting, -cp with the current class path, and the main class.
		String[] cmd = new String[ args.length + 5 ];
		cmd[ 0 ] = System.getProperty( "java.home" ) + "/bin/java";
		cmd[ 1 ] = "-Duser.home=" + home;
		cmd[ 2 ] = "-cp";
		cmd[ 3 ] = System.getProperty( "java.class.path" );
		cmd[ 4 ] = mainClass;
		System.arraycopy( args, 0, cmd, 5, args.length );
		// Writing to files instead of pipes means the child cannot block on a full output buffer
		// while the test waits for its exit.
		int rc = new ProcessBuilder( cmd ).redirectOutput( out ).redirectError( err ).start().waitFor();
		return new String[] { String.valueOf( rc ), Files.readString( out.toPath() ),
			Files.readString( err.toPath() ) };
	}


	/** Probe for a child JVM: starts Main with the arguments and prints what the window shows. */
	public static void main( String[] args ) throws Exception
	{
		Main.main( args );
		MainFrm f = null;
		// Polls every 50 ms until Main has put a MainFrm on screen.
		while( f == null ) {
			for( Frame w : Frame.getFrames() ) {
				if( w instanceof MainFrm && w.isShowing() ) {
					f = (MainFrm) w;
				}
			}
			Thread.sleep( 50 );
		}
		MainFrm frm = f;
		for( int i = 0; i < 5; i++ ) {
			TestApp.flush();
		}
		// The fields are read on the event dispatch thread; the editor text is printed with print,
		// so the output ends exactly as the text does.
		TestApp.onEdt( () -> {
			try {
				System.out.println( frm.getTitle() );
				System.out.println( frm.getBounds() );
				System.out.println( ((javax.swing.JSpinner) TestApp.field( frm, "spinnerSpeed" )).getValue() );
				System.out.println( ((javax.swing.JCheckBox) TestApp.field( frm, "cbAudioEnabled" )).isSelected() );
				System.out.println( BCScreen.getFgColorNumSetting() );
				System.out.print( ((zalvevia.ui.TextEditFld) TestApp.field( frm, "textEditFld" )).getText() );
			}
			catch( Exception ex ) {
				throw new RuntimeException( ex );
			}
		} );
		// exit(0) ends the child even though windows are still open, so run receives exit code 0.
		System.exit( 0 );
	}


	@Test
	public void helpAndVersion() throws Exception
	{
		String home = Files.createTempDirectory( "cl" ).toString();
		String[] r = run( "zalvevia.Main", home, "-h" );
		assertEquals( "0", r[ 0 ] );
		assertTrue( r[ 1 ].startsWith( "ZALVEVIA 1.1\n" + Main.COPYRIGHT + "\n" ), r[ 1 ] );
		assertTrue( r[ 1 ].contains( "java -jar zalvevia.jar [-h] [-v] [[-r] file]" ), r[ 1 ] );
		assertTrue( r[ 1 ].contains( "-h:   " + RES.getString( "option.show_this_help" ) ), r[ 1 ] );
		r = run( "zalvevia.Main", home, "-v" );
		assertEquals( "0", r[ 0 ] );
		assertEquals( "ZALVEVIA 1.1\n" + Main.COPYRIGHT + "\n", r[ 1 ] );
	}


	@Test
	public void argumentErrorsPrintErrorAndUsage() throws Exception
	{
		String home = Files.createTempDirectory( "cl" ).toString();
		// Each case holds an argument, the expected message and optionally a second argument
		// passed after the first.
		String[][] cases = {
			{ "-x", RES.getString( "error.unknown_option" ).replace( "{0}", "-x" ) },
			{ "a.bas", RES.getString( "error.more_than_one_file_specified" ), "b.bas" },
			{ "-r", RES.getString( "error.run_flag_without_file" ) } };
		for( String[] c : cases ) {
			String[] r = c.length > 2 ?
					run( "zalvevia.Main", home, c[ 0 ], c[ 2 ] )
					: run( "zalvevia.Main", home, c[ 0 ] );
			assertNotEquals( "0", r[ 0 ], c[ 0 ] );
			// The message must stand on its own line of stderr, next to the usage line.
			assertTrue( r[ 2 ].contains( "\n" + c[ 1 ] + "\n" ), r[ 2 ] );
			assertTrue( r[ 2 ].contains( "java -jar zalvevia.jar [-h] [-v] [[-r] file]" ), r[ 2 ] );
		}
	}


	@Test
	public void fileArgumentOpensFile() throws Exception
	{
		File dir = Files.createTempDirectory( "cl" ).toFile();
		File prg = new File( dir, "demo.bas" );
		// The file has CRLF line ends, and the temporary directory also serves as user.home; the
		// expected text has plain "\n" ends because the editor normalises line ends when loading.
		Files.write( prg.toPath(), "1000 A=1\r\n1010 PRINT A\r\n".getBytes( StandardCharsets.ISO_8859_1 ) );
		String[] r = run( "zalvevia.CommandLineTest", dir.getPath(), prg.getPath() );
		assertEquals( "0", r[ 0 ], r[ 2 ] );
		assertTrue( r[ 1 ].startsWith( "ZALVEVIA: demo.bas\n" ), r[ 1 ] );
		assertTrue( r[ 1 ].endsWith( "\n1000 A=1\n1010 PRINT A\n" ), r[ 1 ] );
	}
}
