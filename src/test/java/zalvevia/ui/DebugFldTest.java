/*
 * Drives the debugger through the Debug menu and keys of the running main window and checks where
 * a BASIC program pauses, what the variable table and call stack show, and how breakpoints, Run
 * and Stop behave. Each test opens the debugger on a program, steps with click or step, and
 * usually ends with Program > Abort. end() then aborts any runtime left, waits for the run to end
 * and clears breakpoints. The debugger's state is read from its private fields: the highlight
 * drawn with curPainter gives the paused line, varTableModel the variables and stackModel the
 * stack.
 */
package zalvevia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zalvevia.Main;
import zalvevia.TestApp;
import zalvevia.bc.BCRuntime;

/**
 * Debugger jobs through the menus of the real main window.
 */
public class DebugFldTest
{
	private static final String PRG = "1000 A=1\n"
					+ "1010 GOSUB 2000\n"
					+ "1020 FOR I=1 TO 3\n"
					+ "1030 B=B+I\n"
					+ "1040 NEXT I\n"
					+ "1050 END\n"
					+ "2000 C=5\n"
					+ "2010 D=6\n"
					+ "2020 RETURN\n";


	private static DebugFld dbg() throws Exception
	{
		return TestApp.field( TestApp.frame(), "debugFld" );
	}


	private static BCRuntime rt() throws Exception
	{
		return TestApp.field( TestApp.frame(), "bcRuntime" );
	}


	/** Text line of the mark of the next instruction, -1 without mark. */
	private static int marked() throws Exception
	{
		DebugFld d = dbg();
		// The mark is found by the identity of its painter, so any other highlight in the text is
		// ignored.
		Object painter = TestApp.field( d, "curPainter" );
		return TestApp.onEdt( () -> {
			JTextArea ta = d.getTextArea();
			for( Highlighter.Highlight h : ta.getHighlighter().getHighlights() ) {
				if( h.getPainter() == painter ) {
					// The first highlight with that painter counts; its start offset is turned
					// into a text line.
					return ta.getLineOfOffset( h.getStartOffset() );
				}
			}
			return -1;
		} );
	}


	/** Clicks the item of the Debug menu ("Run" is in the Program menu too). */
	private static void click( String key ) throws Exception
	{
		String menuText = Main.getText( "menu.debug" );
		String text     = Main.getText( "action.debug." + key );
		JMenuBar bar    = TestApp.frame().getJMenuBar();
		TestApp.onEdt( () -> {
			for( int i = 0; i < bar.getMenuCount(); i++ ) {
				if( bar.getMenu( i ).getText().equals( menuText ) ) {
					for( Component c : bar.getMenu( i ).getMenuComponents() ) {
						// Every item with the matching text in the Debug menu is clicked;
						// doClick(0) fires it with no press delay.
						if( (c instanceof JMenuItem) && text.equals( ((JMenuItem) c).getText() ) ) {
							((JMenuItem) c).doClick( 0 );
						}
					}
				}
			}
		} );
		TestApp.flush();
	}


	/** Clicks the Debug menu item and checks the line where the program pauses. */
	private static void step( String key, int lineIdx ) throws Exception
	{
		click( key );
		assertTrue( TestApp.waitFor( () -> marked() >= 0, 60000 ) );
		assertEquals( lineIdx, marked() );
		BCRuntime rt = rt();
		assertEquals( lineIdx, (int) TestApp.onEdt( () -> rt.getCurLineIndex() ) );
	}


	/** Variables as shown: "name=value" rows. */
	private static List<String> vars() throws Exception
	{
		VarTableModel m = TestApp.field( dbg(), "varTableModel" );
		return TestApp.onEdt( () -> {
			List<String> rows = new ArrayList<>();
			for( int i = 0; i < m.getRowCount(); i++ ) {
				// Column 0 holds the name and column 1 the value, giving rows such as "A=1".
				rows.add( m.getValueAt( i, 0 ) + "=" + m.getValueAt( i, 1 ) );
			}
			return rows;
		} );
	}


	private static String stack() throws Exception
	{
		DefaultListModel<?> m = TestApp.field( dbg(), "stackModel" );
		// DefaultListModel's toString lists the entries in brackets, e.g. "[GOSUB 2000 (1010)]"
		// inside the subroutine or "[]" when empty.
		return TestApp.onEdt( () -> m.toString() );
	}


	private static void open( String prg ) throws Exception
	{
		TestApp.frame();
		TestApp.setProgram( prg );
		click( "open" );
		assertTrue( TestApp.onEdt( () -> dbg().isShowing() ) );
	}


	/** Puts the caret into the text line and adds a breakpoint there. */
	private static void addBreakpoint( int lineIdx ) throws Exception
	{
		JTextArea ta = dbg().getTextArea();
		TestApp.onEdt( () -> {
			try {
				// The caret goes two characters into the line, inside its line number.
				ta.setCaretPosition( ta.getLineStartOffset( lineIdx ) + 2 );
			}
			catch( Exception ex ) {
				throw new RuntimeException( ex );
			}
		} );
		click( "bp.add" );
	}


	@AfterEach
	void end() throws Exception
	{
		BCRuntime rt = rt();
		// The runtime field can be null; only an existing runtime is aborted.
		if( rt != null ) {
			rt.fireAbort();
		}
		assertTrue( TestApp.waitForEnd( 60000 ) );
		DebugFld d = dbg();
		TestApp.onEdt( () -> d.removeAllBreakpoints() );
		TestApp.flush();
		// After the run has ended the debugger must be hidden and the program editor showing
		// again.
		assertFalse( TestApp.onEdt( () -> dbg().isShowing() ) );
		assertTrue( TestApp.onEdt(
			() -> ((TextEditFld) TestApp.field( TestApp.frame(), "textEditFld" )).isShowing() ) );
	}


	@Test
	void testStepIntoUpOver() throws Exception
	{
		open( PRG );
		// paused before the first instruction, not started
		assertEquals( 0, marked() );
		assertFalse( rt().isAlive() );

		step( "step_into", 1 );
		assertTrue( vars().contains( "A=1" ), vars().toString() );
		step( "step_into", 6 );
		assertEquals( "[GOSUB 2000 (1010)]", stack() );
		step( "step_up", 2 );
		assertEquals( "[]", stack() );
		assertTrue( vars().containsAll( List.of( "A=1", "C=5", "D=6" ) ), vars().toString() );
		step( "step_into", 3 );
		assertEquals( "[FOR I (1020)]", stack() );
		TestApp.click( "action.prg.abort" );
	}


	@Test
	void testStepOverGosub() throws Exception
	{
		open( PRG );
		step( "step_into", 1 );
		step( "step_over", 2 );
		assertTrue( vars().containsAll( List.of( "C=5", "D=6" ) ), vars().toString() );
		TestApp.click( "action.prg.abort" );
	}


	@Test
	void testStepKeysWithFocusInProgramText() throws Exception
	{
		open( PRG );
		step( "step_into", 1 );
		step( "step_into", 6 );
		JTextArea ta = dbg().getTextArea();
		MainFrm f   = TestApp.frame();
		// The keys are dispatched to the text area itself, so it is brought to the front and given
		// focus first.
		TestApp.onEdt( () -> {
			f.toFront();
			ta.requestFocus();
		} );
		assertTrue( TestApp.waitFor( () -> TestApp.onEdt( () -> ta.hasFocus() ), 10000 ) );
		for( int[] keyLine : new int[][] { { KeyEvent.VK_F6, 7 }, { KeyEvent.VK_F8, 2 } } ) {
			TestApp.onEdt( () -> ta.dispatchEvent( new KeyEvent( ta, KeyEvent.KEY_PRESSED,
					System.currentTimeMillis(), 0, keyLine[ 0 ], KeyEvent.CHAR_UNDEFINED ) ) );
			assertTrue( TestApp.waitFor( () -> marked() == keyLine[ 1 ], 60000 ), "line " + marked() );
		}
		assertEquals( "[]", stack() );
		TestApp.click( "action.prg.abort" );
	}


	@Test
	void testBreakpointInLoop() throws Exception
	{
		open( PRG );
		addBreakpoint( 3 );

		step( "run", 3 );
		assertTrue( vars().contains( "I=1" ), vars().toString() );
		step( "run", 3 );
		assertTrue( vars().contains( "I=2" ), vars().toString() );

		// With no breakpoints left, Run goes on to END and the program ends.
		click( "bp.remove_all" );
		click( "run" );
		assertTrue( TestApp.waitForEnd( 60000 ) );
	}


	@Test
	void testMarkShownOnBreakpointLine() throws Exception
	{
		open( PRG );
		addBreakpoint( 6 );
		step( "run", 6 );
		JTextArea ta = dbg().getTextArea();
		Color mark = ((DefaultHighlighter.DefaultHighlightPainter)
						TestApp.field( dbg(), "curPainter" )).getColor();
		// the painted text: the mark's colour lies in the instruction "C=5"
		assertTrue( TestApp.onEdt( () -> {
			BufferedImage img = new BufferedImage(
					ta.getWidth(), ta.getHeight(), BufferedImage.TYPE_INT_RGB );
			Graphics g = img.getGraphics();
			ta.paint( g );
			g.dispose();
			// Offset +5 is the "C" of "2000 C=5"; a pixel of exactly the mark's colour must lie in
			// a 20-pixel strip from there over the line height.
			Rectangle r = ta.modelToView2D( ta.getLineStartOffset( 6 ) + 5 ).getBounds();
			for( int x = r.x; x < r.x + 20; x++ ) {
				for( int y = r.y; y < r.y + r.height; y++ ) {
					if( img.getRGB( x, y ) == mark.getRGB() ) {
						return true;
					}
				}
			}
			return false;
		} ) );
		TestApp.click( "action.prg.abort" );
	}


	@Test
	void testRunFromStartAndStop() throws Exception
	{
		// The endless loop keeps the program running until Stop.
		open( "1000 A=A+1\n1010 GOTO 1000\n" );
		JButton btnRun  = TestApp.field( TestApp.frame(), "btnRun" );
		JButton btnStop = TestApp.field( TestApp.frame(), "btnStop" );
		click( "run" );
		// While running, Stop must be enabled and Run disabled; once Stop has paused it, the
		// reverse.
		assertTrue( TestApp.onEdt( () -> btnStop.isEnabled() && !btnRun.isEnabled() ) );
		click( "stop" );
		assertTrue( TestApp.waitFor( () -> marked() >= 0, 10000 ) );
		assertTrue( TestApp.onEdt( () -> btnRun.isEnabled() && !btnStop.isEnabled() ) );
		TestApp.click( "action.prg.abort" );
	}


	@Test
	void testAttachAndStop() throws Exception
	{
		TestApp.frame();
		TestApp.setProgram( "1000 A=A+1\n1010 GOTO 1000\n" );
		// The program starts from Program > Run, and the debugger opens only once the runtime
		// thread is alive.
		TestApp.click( "action.prg.run" );
		assertTrue( TestApp.waitFor( () -> rt() != null && rt().isAlive(), 60000 ) );
		click( "open" );
		assertTrue( TestApp.onEdt( () -> dbg().isShowing() ) );
		// Attaching to a running program shows no mark until it is stopped.
		assertEquals( -1, marked() );

		click( "stop" );
		assertTrue( TestApp.waitFor( () -> marked() >= 0, 60000 ) );
		int line = marked();
		assertTrue( line == 0 || line == 1, "line " + line );
		BCRuntime rt = rt();
		assertEquals( line, (int) TestApp.onEdt( () -> rt.getCurLineIndex() ) );
		TestApp.click( "action.prg.abort" );
	}
}
