package zalvevia.bc;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalvevia.TestApp.*;

import zalvevia.Main;

/** Runs BASICODE programs in the main window for the tests of this package. */
final class BCRun
{
	/** Puts the program into the editor and starts it (F9). */
	static void start( String prg ) throws Exception
	{
		setProgram( prg );
		click( "action.prg.run" );
	}


	/** Runs the program to its end; returns the log. */
	static String run( String prg ) throws Exception
	{
		start( prg );
		// The limit is 60 s; a program still running after that fails the test.
		assertTrue( waitForEnd( 60000 ), "program did not end" );
		return logText();
	}


	/** Runs the program; returns the ms from before the start and from after the start to the end. */
	static long[] timed( String prg ) throws Exception
	{
		long t0 = System.currentTimeMillis();
		start( prg );
		long t1 = System.currentTimeMillis();
		assertTrue( waitForEnd( 60000 ), "program did not end" );
		long t2 = System.currentTimeMillis();
		// [0] includes the editor and menu work of start; [1] counts only from after start
		// returned.
		return new long[] { t2 - t0, t2 - t1 };
	}


	/** Waits until the row starts with the text and the program waits for keys. */
	static void waitRead( int row, String text ) throws Exception
	{
		assertTrue( waitFor( () -> screenRow( row ).startsWith( text )
				&& field( screen(), "inputMonitor" ) != null, 60000 ), screenRow( row ) );
	}


	/** Ends a program a failed test left running. */
	static void cleanup() throws Exception
	{
		if( running() ) {
			click( "action.prg.abort" );
			waitForEnd( 60000 );
		}
	}


	/** True when the log ends with the message of the key. */
	static boolean ends( String log, String key )
	{
		return log.trim().endsWith( Main.getText( key ) );
	}


	/** Sets a setting and its runtime copies; returns the old value (null: not set). */
	static String setting( String key, String value ) throws Exception
	{
		String old = Main.getProperty( key );
		if( value != null ) {
			Main.setProperty( key, value );
		} else {
			// null removes the prefixed key, so the setting goes back to unset.
			Main.getProperties().remove( Main.PROP_PREFIX + key );
		}
		onEdt( () -> {
			try {
				// settingsChanged passes the properties on to the runtime copies.
				frame().settingsChanged();
			}
			catch( Exception ex ) {
				throw new RuntimeException( ex );
			}
		} );
		return old;
	}


	/** The colour numbers (fg, bg) of a screen cell. */
	static int[] colors( int row, int col ) throws Exception
	{
		// The colour buffers are row-major: row times the column count, plus the column.
		int idx = row * screen().getCharCols() + col;
		int[] fg = field( screen(), "fgColorBuf" );
		int[] bg = field( screen(), "bgColorBuf" );
		return new int[] { fg[ idx ], bg[ idx ] };
	}


	private BCRun()
	{
	}
}
