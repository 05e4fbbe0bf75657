/*
 * Drives the program editor through the menus of the running main window: opening and saving
 * files, undo and the unsaved-changes question, find and replace, go to line, upper case, and
 * copying from and jumping out of the log. Each dialog is answered by a handler registered with
 * answerNextDialog before the click that opens it. choose also records in chooserDir the folder
 * the file chooser proposed, which a later open checks. fresh starts a test from an empty new
 * program, answering No when the editor holds unsaved changes.
 */
package zalvevia.ui;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import zalvevia.Main;
import zalvevia.TestApp;

class EditorTest
{
	/**
	 * Set by choose whenever a file chooser is answered; checked after the second open.
	 */
	private static File chooserDir;


	private static TextEditFld ed() throws Exception
	{
		return TestApp.field( TestApp.frame(), "textEditFld" );
	}


	private static JTextArea ta() throws Exception
	{
		return ed().getTextArea();
	}


	private static boolean enabled( String key ) throws Exception
	{
		TestApp.flush();
		return TestApp.menuItem( key ).isEnabled();
	}


	/** Answers the next option pane: types the input (if any) and clicks the button. */
	private static void answer( String btnKey, String input )
	{
		TestApp.answerNextDialog( d -> {
			if( input != null ) {
				// The only text field of the option pane gets the input, e.g. "3" for Go to line.
				TestApp.find( d, JTextField.class, x -> true ).setText( input );
			}
			// The button is found by the text the look and feel gives it, so one key works in any
			// language.
			TestApp.clickButton( d, UIManager.getString( btnKey ) );
		} );
	}


	/** Answers the next file dialog with the file, noting the folder it proposed. */
	private static void choose( File file )
	{
		TestApp.answerNextDialog( d -> {
			JFileChooser fc = TestApp.find( d, JFileChooser.class, x -> true );
			chooserDir = fc.getCurrentDirectory();
			fc.setSelectedFile( file );
			fc.approveSelection();
		} );
	}


	/** File > New, discarding unsaved changes. */
	private static void fresh() throws Exception
	{
		if( ed().hasTextChanged() ) {
			answer( "OptionPane.noButtonText", null );
		}
		TestApp.click( "action.file.new" );
	}


	@Test
	void openChangeSaveAsAndReopenWithCRLineEnds() throws Exception
	{
		MainFrm frm = TestApp.frame();
		fresh();
		File dir = Files.createTempDirectory( "zalv-ed" ).toFile().getCanonicalFile();
		File a   = new File( dir, "a.bas" );
		File b   = new File( dir, "b.bas" );
		// The file has CR-only line ends and an ISO-8859-1 byte for Ä; opening must show LF line
		// ends with the letter intact.
		Files.write( a.toPath(), "10 PRINT \"\u00C4\"\r20 END\r".getBytes( ISO_8859_1 ) );

		choose( a );
		TestApp.click( "action.file.open" );
		assertEquals( "10 PRINT \"\u00C4\"\n20 END\n", ed().getText() );
		// Save is disabled right after opening, enabled by the first edit and disabled again after
		// Save as, which also puts the file name into the title.
		assertFalse( enabled( "action.file.save" ) );

		JTextArea t = ta();
		TestApp.onEdt( () -> t.insert( "5 REM\n", 0 ) );
		assertTrue( enabled( "action.file.save" ) );

		choose( b );
		TestApp.click( "action.file.save_as" );
		assertFalse( enabled( "action.file.save" ) );
		assertEquals( "ZALVEVIA: b.bas", frm.getTitle() );

		TestApp.click( "action.file.new" );
		TestApp.flush();
		assertEquals( "", ed().getText() );
		assertEquals( "ZALVEVIA: " + Main.getText( "title.new_program" ), frm.getTitle() );

		choose( b );
		TestApp.click( "action.file.open" );
		// Opening again must propose the folder of the file saved last.
		assertEquals( dir, chooserDir.getCanonicalFile() );
		assertEquals( "5 REM\n10 PRINT \"\u00C4\"\n20 END\n", ed().getText() );
		assertTrue( Main.getProgramPathFile().exists() );
	}


	@Test
	void undoAndUnsavedChangesQuestion() throws Exception
	{
		fresh();
		JTextArea t = ta();
		assertFalse( enabled( "action.edit.undo" ) );
		TestApp.onEdt( () -> t.insert( "10 END", 0 ) );
		assertTrue( enabled( "action.edit.undo" ) );
		TestApp.click( "action.edit.undo" );
		assertEquals( "", ed().getText() );
		assertFalse( enabled( "action.edit.undo" ) );

		TestApp.onEdt( () -> t.insert( "10 END", 0 ) );
		// Cancel on the unsaved-changes question stops Quit, so the frame stays up and the text is
		// kept.
		answer( "OptionPane.cancelButtonText", null );
		TestApp.click( "action.quit" );
		assertTrue( TestApp.frame().isShowing() );
		assertEquals( "10 END", ed().getText() );

		answer( "OptionPane.noButtonText", null );
		// Answering No lets confirmTextSaved return true while the text stays in the editor.
		assertTrue( TestApp.onEdt( () -> ed().confirmTextSaved() ) );
		assertEquals( "10 END", ed().getText() );
	}


	@Test
	void findWrapsRoundAndReplaces() throws Exception
	{
		TestApp.setProgram( "10 PRINT 1\n20 GOTO 30\n30 PRINT 3\n" );
		TestApp.answerNextDialog( d -> {
			// The dialog has two text fields: the first one found takes the search text, the other
			// the replacement.
			JTextField s = TestApp.find( d, JTextField.class, x -> true );
			s.setText( "PRINT" );
			TestApp.find( d, JTextField.class, x -> x != s ).setText( "?" );
			TestApp.clickButton( d, UIManager.getString( "OptionPane.okButtonText" ) );
		} );
		TestApp.click( "action.edit.find" );
		assertEquals( "PRINT", ta().getSelectedText() );
		// In "10 PRINT 1\n20 GOTO 30\n30 PRINT 3\n" each line has 11 characters, so the hits start
		// at 3 and 22+3=25; Find next from 25 wraps round to 3, and Find previous from 3 wraps
		// back to 25.
		assertEquals( 3, ta().getSelectionStart() );

		TestApp.click( "action.edit.find_next" );
		assertEquals( 25, ta().getSelectionStart() );
		TestApp.click( "action.edit.find_next" );
		assertEquals( 3, ta().getSelectionStart() );
		TestApp.click( "action.edit.find_prev" );
		assertEquals( 25, ta().getSelectionStart() );

		TestApp.click( "action.edit.replace" );
		// Replace acts only on the current hit at 25.
		assertEquals( "10 PRINT 1\n20 GOTO 30\n30 ? 3\n", ed().getText() );
	}


	@Test
	void gotoLine() throws Exception
	{
		TestApp.setProgram( "10 A=1\n20 B=2\n30 C=3\n40 END\n" );
		answer( "OptionPane.okButtonText", "3" );
		TestApp.click( "action.edit.goto_line" );
		assertEquals( 14, ta().getCaretPosition() );
	}


	@Test
	void toUpperCase() throws Exception
	{
		TestApp.setProgram( "10 print \"hi\"\n" );
		JTextArea t = ta();
		// Offsets 3 to 8 select "print"; the quoted text outside the selection stays lower case.
		TestApp.onEdt( () -> t.select( 3, 8 ) );
		TestApp.click( "action.edit.to_upper" );
		assertEquals( "10 PRINT \"hi\"\n", ed().getText() );
	}


	@Test
	void copyFromLogButNoPaste() throws Exception
	{
		Clipboard cb = TestApp.frame().getToolkit().getSystemClipboard();
		// The clipboard holds text, so Paste depends only on which field is the target.
		TestApp.onEdt( () -> cb.setContents( new StringSelection( "X" ), null ) );
		TestApp.setProgram( "1000 PRUNT 3\n" );
		TestApp.click( "action.prg.check_syntax" );
		// a new message in the log leaves the editor the target
		assertTrue( TestApp.waitFor( () -> enabled( "action.edit.paste" ), 10000 ) );

		JTextArea logArea = TestApp.field( TestApp.field( TestApp.frame(), "logFld" ), "textArea" );
		MainFrm f = TestApp.frame();
		TestApp.onEdt( () -> {
			f.toFront();
			logArea.requestFocus();
		} );
		assertTrue( TestApp.waitFor( () -> TestApp.onEdt( () -> logArea.hasFocus() ), 10000 ) );
		TestApp.onEdt( () -> logArea.select( 0, 4 ) );
		// With the log focused and text selected, Copy is enabled and Paste is not.
		assertTrue( enabled( "action.edit.copy" ) );
		assertFalse( enabled( "action.edit.paste" ) );
		TestApp.click( "action.edit.copy" );
		assertEquals( TestApp.logText().substring( 0, 4 ),
				TestApp.onEdt( () -> cb.getData( DataFlavor.stringFlavor ) ) );
		// Focus returns to the editor so later tests start with it as target.
		TestApp.onEdt( () -> ta().requestFocusInWindow() );
	}


	@Test
	void logDoubleClickGoesToErrorLine() throws Exception
	{
		TestApp.setProgram( "1000 PRINT 1\n1010 PRINT 2\n1020 PRUNT 3\n" );
		TestApp.click( "action.prg.check_syntax" );
		String log = TestApp.logText();
		int    pos = log.indexOf( MessageFormat.format( Main.getText( "bc.error_in_line" ), 3 ) );
		assertTrue( pos >= 0, log );

		JTextArea logArea = TestApp.field( TestApp.field( TestApp.frame(), "logFld" ), "textArea" );
		TestApp.onEdt( () -> {
			Rectangle r = logArea.modelToView2D( pos + 1 ).getBounds();
			logArea.dispatchEvent( new MouseEvent(
					logArea, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					0, r.x, r.y + 1, 2, false ) );
			return null;
		} );
		assertTrue( TestApp.waitFor( () -> ta().getCaretPosition() == 26, 10000 ) );
	}
}
