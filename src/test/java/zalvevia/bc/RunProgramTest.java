/*
 * Runs BASICODE programs in the main window and checks screen rows and log messages. The tests
 * cover input, the large screen, runtime errors, abort, the speed spinner, loops and GOSUB, DATA
 * with DEF FN, and number printing. After each test a program left running is aborted.
 */
package zalvevia.bc;

import static org.junit.jupiter.api.Assertions.*;
import static zalvevia.TestApp.*;
import static zalvevia.bc.BCRun.*;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerListModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zalvevia.Main;

/** Issue 3: running BASICODE programs. */
public class RunProgramTest
{
	/**
	 * Reads the first n screen rows with trailing blanks trimmed.
	 */
	private static List<String> rows( int n ) throws Exception
	{
		String[] a = new String[ n ];
		for( int i = 0; i < n; i++ ) {
			a[ i ] = screenRow( i );
		}
		return Arrays.asList( a );
	}


	@AfterEach
	public void tearDown() throws Exception
	{
		cleanup();
	}


	@Test
	public void runWithInput() throws Exception
	{
		start( "1000 DIM A(3):DEF FN D(X)=X*2\n"
			+ "1010 FOR I=0 TO 3:READ A(I):NEXT I\n"
			+ "1020 RESTORE:READ B:GOSUB 1100\n"
			+ "1030 PRINT \"S\";A(3)+B;FN D(5)\n"
			+ "1040 INPUT \"NAME\";N$\n"
			+ "1050 INPUT K\n"
			+ "1060 PRINT N$;K*2:END\n"
			+ "1100 PRINT \"SUB\":RETURN\n"
			+ "1200 DATA 10,20,30,40\n" );
		// Waits for INPUT's prompt on row 2, below the SUB and S output.
		waitRead( 2, "NAME?" );
		JComponent small = field( frame(), "smallScreenFld" );
		assertTrue( onEdt( () -> small.isShowing() ) );
		// The backspace removes the D, so N$ becomes "ABC".
		type( "ABCD\b\r" );
		waitRead( 3, "?" );
		type( "21\r" );
		assertTrue( waitForEnd( 60000 ) );
		// A(3)+B is 40 + 10 because RESTORE makes READ B take the first datum again, and FN D(5)
		// is 10. Numbers print with a leading and a trailing blank, hence the two blanks before
		// 10; K*2 is 42.
		assertEquals( List.of( "SUB", "S 50  10", "NAME? ABC", "? 21", "ABC 42" ), rows( 5 ) );
		assertTrue( ends( logText(), "bc.program_finished" ), logText() );
	}


	@Test
	public void runLarge() throws Exception
	{
		setProgram( "1000 PRINT \"BIG\":GOSUB 210\n" );
		click( "action.prg.run_large" );
		// GOSUB 210 waits for a key, which keeps the large screen up for the checks.
		waitRead( 0, "BIG" );
		JComponent large = field( frame(), "largeScreenFld" );
		JComponent main = field( frame(), "panelMain" );
		// The large screen must fill the main panel to within 10 pixels.
		assertTrue( onEdt( () -> large.isShowing()
				&& large.getWidth() >= main.getWidth() - 10
				&& large.getHeight() >= main.getHeight() - 10 ) );
		type( "x" );
		assertTrue( waitForEnd( 60000 ) );
		JComponent editor = field( frame(), "textEditFld" );
		// After the end the editor shows again and the large screen is hidden.
		assertTrue( onEdt( () -> editor.isShowing() && !large.isShowing() ) );
	}


	@Test
	public void runtimeErrors() throws Exception
	{
		String log = run( "1000 DIM A(3):A(3)=1\n1010 PRINT A(4)\n" );
		assertTrue( log.contains( "1010 PRINT A(4)\n" ) && log.contains( "^\n" )
				&& log.contains( Main.getText( "bc.index_out_of_range" ) )
				&& ends( log, "bc.program_stopped_on_error" ), log );
		log = run( "1000 X=0\n1010 PRINT 1/X\n" );
		assertTrue( log.contains( Main.getText( "bc.error_in_line" ).replace( "{0}", "2" ) )
				&& log.contains( Main.getText( "bc.division_by_zero" ) )
				&& ends( log, "bc.program_stopped_on_error" ), log );
	}


	/** Faults outside the BASIC rules end as errors with line and caret too. */
	@Test
	public void hugeArray() throws Exception
	{
		String log = run( "1000 PRINT 1\n1010 DIM A(65535,65535):A(1,1)=1\n" );
		assertTrue( log.contains( Main.getText( "bc.error_in_line" ).replace( "{0}", "2" ) + ": " )
				&& log.contains( "^\n" ) && ends( log, "bc.program_stopped_on_error" ), log );
	}


	@Test
	public void abortLoopAndInput() throws Exception
	{
		start( "1000 GOTO 1000\n" );
		// Gives the endless loop time to start before the abort.
		Thread.sleep( 300 );
		assertTrue( running() );
		// the visible Abort item has ESC as accelerator
		assertEquals( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
				menuItem( "action.prg.abort" ).getAccelerator() );
		click( "action.prg.abort" );
		assertTrue( waitForEnd( 60000 ) );
		assertTrue( ends( logText(), "bc.program_aborted" ), logText() );
		// Abort must also end a program waiting in INPUT.
		start( "1000 INPUT A$\n" );
		waitRead( 0, "?" );
		click( "action.prg.abort" );
		assertTrue( waitForEnd( 60000 ) );
		assertTrue( ends( logText(), "bc.program_aborted" ), logText() );
	}


	@Test
	public void speed() throws Exception
	{
		JSpinner sp = field( frame(), "spinnerSpeed" );
		Object old = onEdt( () -> sp.getValue() );
		String prg = "1000 FOR I=1 TO 8:NEXT I\n";
		try {
			onEdt( () -> sp.setValue( 1 ) );
			long[] slow = timed( prg );
			List<?> items = ((SpinnerListModel) sp.getModel()).getList();
			onEdt( () -> sp.setValue( items.get( items.size() - 1 ) ) );
			long[] fast = timed( prg );
			// At speed 1, eight loop passes must take at least a second in all, and more than
			// three times as long after the start as at the last, fastest item of the spinner's
			// list.
			assertTrue( slow[ 0 ] >= 1000 && slow[ 1 ] > 3 * fast[ 1 ], slow[ 1 ] + " " + fast[ 1 ] );
		}
		finally {
			onEdt( () -> sp.setValue( old ) );
		}
	}


	@Test
	public void loopsAndGosub() throws Exception
	{
		String log = run( "1000 FOR I=5 TO 1 STEP -2:PRINT I;:NEXT I:PRINT\n"
			+ "1010 FOR J=1 TO 0 STEP 1:PRINT \"E\";J;:NEXT J:PRINT J\n"
			+ "1020 GOSUB 1100:PRINT \"B\":END\n"
			+ "1100 PRINT \"S1\";:GOSUB 1200:PRINT \"S3\";:RETURN\n"
			+ "1200 PRINT \"S2\";:RETURN\n" );
		// STEP -2 counts 5, 3, 1; a FOR whose start is past its end still runs the body once and
		// leaves J at 2; nested GOSUBs come back in order.
		assertEquals( List.of( " 5  3  1", "E 1  2", "S1S2S3B" ), rows( 3 ), log );
		// A RETURN without a GOSUB stops the program with an error.
		log = run( "1000 PRINT 1\n1010 RETURN\n" );
		assertTrue( log.contains( Main.getText( "bc.return_without_gosub" ) )
				&& ends( log, "bc.program_stopped_on_error" ), log );
	}


	@Test
	public void dataAndFunctions() throws Exception
	{
		String log = run( "1000 READ A,B$:PRINT A;B$\n"
			+ "1010 RESTORE:READ C:PRINT C\n"
			+ "1020 X=7:DEF FN F(X)=X*X+1:PRINT FN F(3);X\n"
			+ "1030 READ D$:PRINT D$:READ E\n"
			+ "1040 DATA 4,\"Q\"\n" );
		// RESTORE makes C read 4 again; the DEF FN parameter X leaves the variable X at 7 while FN
		// F(3) = 3*3+1 = 10; READ D$ then takes "Q" and READ E runs out of data.
		assertEquals( List.of( " 4 Q", " 4", " 10  7", "Q" ), rows( 4 ), log );
		assertTrue( log.contains( Main.getText( "bc.out_of_data" ) )
				&& ends( log, "bc.program_stopped_on_error" ), log );
	}


	@Test
	public void numbers() throws Exception
	{
		String log = run( "1000 PRINT 5;-3;10/4;6/3;3.0;0.1+0.2\n"
			+ "1010 PRINT 50000*50000;2147483647+1;\"|\"\n" );
		// 50000*50000 prints as 2.5E+9, and 2147483647+1 prints as 2.14748365E+9 with nine
		// significant digits, so sums past the int range don't wrap.
		assertEquals( List.of( " 5 -3  2.5  2  3  0.3", " 2.5E+9  2.14748365E+9 |" ), rows( 2 ), log );
	}
}
