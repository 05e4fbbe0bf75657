/*
 * Checks the printer output window against BASIC programs run in the real application. prg builds
 * a program from text lines numbered from 1000 in steps of 10, each setting SR$ and calling the
 * subroutines at 350 and 360, ending in GOTO 950. One test makes the program wait for a key
 * partway through and expects the window to follow the added output. The other checks that a
 * second run's document is shown while the first stays selectable.
 */
package zalvevia.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zalvevia.TestApp;

/**
 * Program > Printer output with the printer documents of real runs.
 */
public class PrinterOutputTest
{
	private static String prg( String... lines )
	{
		StringBuilder buf = new StringBuilder();
		int n = 1000;
		for( String s : lines ) {
			buf.append( n ).append( " SR$=\"" ).append( s )
				.append( "\":GOSUB 350:GOSUB 360\n" );
			n += 10;
		}
		// E.g. three lines give 1000 to 1020 and "1030 GOTO 950", the line the first test
		// replaces.
		return buf.append( n ).append( " GOTO 950\n" ).toString();
	}


	private static PrinterOutputFrm frm() throws Exception
	{
		TestApp.click( "action.prg.printer_output" );
		return TestApp.field( TestApp.frame(), "printerOutputFrm" );
	}


	private static boolean shows( PrinterOutputFrm f, String text ) throws Exception
	{
		JTextArea ta = TestApp.field( f, "textArea" );
		// Polls for up to 20 s until the text area holds exactly the text.
		return TestApp.waitFor( () -> TestApp.onEdt( () -> ta.getText() ).equals( text ), 20000 );
	}


	@AfterEach
	public void close() throws Exception
	{
		// Waits for any run to end, then closes the window only if it was created.
		TestApp.waitForEnd( 20000 );
		PrinterOutputFrm f = TestApp.field( TestApp.frame(), "printerOutputFrm" );
		if( f != null ) {
			TestApp.onEdt( () -> f.doClose() );
		}
	}


	@Test
	public void showsAndFollowsPrinting() throws Exception
	{
		// the program waits for a key (GOSUB 210) before it prints more
		TestApp.setProgram( prg( "LINE 1", "LINE 2", "LINE 3" )
					.replace( "1030 GOTO 950", "1030 GOSUB 210\n1040 SR$=\"MORE\":GOSUB 350\n1050 GOTO 950" ) );
		TestApp.click( "action.prg.run" );
		PrinterOutputFrm f = frm();
		assertTrue( shows( f, "LINE 1\nLINE 2\nLINE 3\n" ) );
		// the key counts once GOSUB 210 waits for it
		assertTrue( TestApp.waitFor( () -> TestApp.field( TestApp.screen(), "inputMonitor" ) != null, 20000 ) );
		TestApp.type( "x" );
		// "MORE" goes through GOSUB 350 alone, and the expected text has no line break after it.
		assertTrue( shows( f, "LINE 1\nLINE 2\nLINE 3\nMORE" ) );
	}


	@Test
	public void secondRunKeepsFirstDocument() throws Exception
	{
		TestApp.runProgram( prg( "FIRST" ), 20000 );
		PrinterOutputFrm f = frm();
		TestApp.runProgram( prg( "SECOND" ), 20000 );
		assertTrue( shows( f, "SECOND\n" ) );

		JComboBox<?> combo = TestApp.field( f, "comboDocNum" );
		// The second run's document shows without any selection; index 1 of the combo box brings
		// back the first.
		TestApp.onEdt( () -> combo.setSelectedIndex( 1 ) );
		assertTrue( shows( f, "FIRST\n" ) );
	}
}
