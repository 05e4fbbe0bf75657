/*
 * Drives the running main window through its menu items and checks the results: the syntax
 * checker's log, the WAV export of a program and of a data file, the end-of-record conversion, the
 * settings dialog with save, cancel, reset and delete, and the about box. Dialogs are answered by
 * helpers that must be armed before the click that opens them. This is because click waits on the
 * event thread for the menu action, and a modal dialog holds that action until it closes. The WAV
 * tests read the written file back and decode its first block bit by bit.
 */
package zalvevia;

import static org.junit.jupiter.api.Assertions.*;
import static zalvevia.TestApp.*;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

import zalvevia.ui.MainFrm;
import zalvevia.ui.SettingsDlg;

/** The jobs of the main window: check, WAV export, EOR conversion, settings. */
public class MainFrmJobsTest
{
	/** Answers the next dialog with the file in its chooser, then runs next. */
	private static void chooseFile( File f, Runnable next )
	{
		answerNextDialog( d -> {
			// The follow-up answerer is armed while this chooser is still showing, so its window
			// snapshot already holds the chooser and it waits for the next new dialog instead of
			// this one.
			if( next != null ) {
				next.run();
			}
			JFileChooser fc = find( d, JFileChooser.class, x -> true );
			fc.setSelectedFile( f );
			fc.approveSelection();
		} );
	}


	/** Answers the next option pane with the value; its message goes to msg. */
	private static void answerPane( Object value, AtomicReference<Object> msg )
	{
		answerNextDialog( d -> {
			JOptionPane p = find( d, JOptionPane.class, x -> true );
			msg.set( p.getMessage() );
			// Setting the pane's value closes the dialog the pane was shown in, which lets the
			// waiting menu action go on.
			p.setValue( value );
		} );
	}


	@Test
	public void mainWindow() throws Exception
	{
		MainFrm f = frame();
		String[] menus = { "menu.file", "menu.edit", "menu.program", "menu.debug", "menu.settings", "menu.help" };
		for( int i = 0; i < menus.length; i++ ) {
			// Menus are compared by position, so the bar must keep this order.
			assertEquals( Main.getText( menus[ i ] ), f.getJMenuBar().getMenu( i ).getText() );
		}
		JButton b = field( f, "btnFileNew" );
		assertTrue( b.getIcon() != null || b.getText().equals( Main.getText( "action.file.new" ) ) );
		for( String name : new String[] { "textEditFld", "smallScreenFld", "logFld", "labelStatus" } ) {
			assertTrue( ((java.awt.Component) field( f, name )).isShowing(), name );
		}
		String fName = ((zalvevia.ui.TextEditFld) field( f, "textEditFld" )).getFileName();
		// A new editor has no file name, so the title falls back to the new-program text.
		assertEquals( "ZALVEVIA: " + (fName != null ? fName : Main.getText( "title.new_program" )), f.getTitle() );
	}


	@Test
	public void checkSyntax() throws Exception
	{
		setProgram( "1000 PRINT 1\n1010 X=\n1020 ABC=1\n" );
		click( "action.prg.check_syntax" );
		String log = logText();
		assertTrue( log.contains( Main.getText( "bc.error_in_line" ).replace( "{0}", "2" ) + ": " ), log );
		// Each finding quotes its source line with a caret row below it.
		assertTrue( log.contains( "\n1010 X=\n       ^\n" ), log );
		assertTrue( log.contains( Main.getText( "bc.warning_in_line" ).replace( "{0}", "3" ) + ": "
			+ Main.getText( "bc.identifier_longer_than_2" ).replace( "{0}", "ABC" ) + "\n1020 ABC=1\n         ^\n" ), log );
		assertTrue( log.endsWith( Main.getText( "bc.syntax_check_failed" ) + "\n" ), log );

		AtomicReference<Object> msg = new AtomicReference<>();
		setProgram( " \n" );
		// The empty program is reported in a message box rather than in the log; the answerer
		// records the box's message and presses OK.
		answerPane( JOptionPane.OK_OPTION, msg );
		click( "action.prg.check_syntax" );
		// Polls up to 20 seconds for the recorded message.
		assertTrue( waitFor( () -> msg.get() != null, 20000 ) );
		assertEquals( Main.getText( "bc.no_program" ), msg.get() );
	}


	/** The bytes of the WAV's first block: 20 samples a bit, leader, 11 bits a byte. */
	private static byte[] decodeBlock( byte[] w, int n )
	{
		// Bytes 0 to 43 are the WAV header, so samples start at offset 44.
		int p = 44;
		// The leader is 6000 bit cells whose sample at offset 5 in the cell is nonzero; 6000 × 20
		// = 120000 samples, five seconds at the 24000 rate the export test checks.
		for( int i = 0; i < 6000; i++, p += 20 ) {
			assertTrue( w[ p + 5 ] != 0, "leader" );
		}
		byte[] rv = new byte[ n ];
		for( int i = 0; i < n; i++ ) {
			for( int k = 0; k < 11; k++, p += 20 ) {
				boolean bit = w[ p + 5 ] != 0;
				// Of each 11-cell frame, cell 0 is the start bit and must read clear, cells 9 and
				// 10 are stop bits and must read set, and cells 1 to 8 carry the data, lowest bit
				// first.
				if( k == 0 || k > 8 ) {
					assertEquals( k > 8, bit, "start/stop bit" );
				} else if( bit ) {
					// Example: a set cell at k = 1 sets bit 0, and one at k = 8 sets bit 7.
					rv[ i ] |= 1 << (k - 1);
				}
			}
		}
		return rv;
	}


	@Test
	public void exportProgramToWav() throws Exception
	{
		File wav = new File( Files.createTempDirectory( "wav" ).toFile(), "p.wav" );
		setProgram( "1000 A=1\n1010 PRINT A\n" );
		// Armed before the click because the chooser is modal and click waits for the action to
		// end.
		chooseFile( wav, null );
		click( "action.export.prg_to_wav" );
		byte[] w = Files.readAllBytes( wav.toPath() );
		String hdr = new String( w, 0, 44, "ISO-8859-1" );
		// The header must carry the RIFF, WAVE/fmt and data tags at byte offsets 0, 8 and 36.
		assertTrue( hdr.startsWith( "RIFF" ) && hdr.startsWith( "WAVEfmt ", 8 ) && hdr.startsWith( "data", 36 ) );
		// The little-endian RIFF size at offset 4 counts every byte after the first 8.
		assertEquals( w.length - 8, java.nio.ByteBuffer.wrap( w, 4, 4 ).order( java.nio.ByteOrder.LITTLE_ENDIAN ).getInt() );
		// The sample rate field at offset 24 must be 24000.
		assertEquals( 24000, java.nio.ByteBuffer.wrap( w, 24, 4 ).order( java.nio.ByteOrder.LITTLE_ENDIAN ).getInt() );
		// The editor's line breaks become carriage returns in the exported block.
		String text = "1000 A=1\r1010 PRINT A\r";
		// The block holds a start byte, the 22 text bytes, an end byte and a checksum, so 25 bytes
		// here.
		byte[] b = decodeBlock( w, text.length() + 3 );
		int cs = 0;
		// The checksum is the XOR of every byte before it, start and end bytes included; each text
		// byte is its character with the top bit set.
		for( int i = 0; i < b.length - 1; i++ ) {
			cs ^= b[ i ] & 0xFF;
			if( i > 0 && i <= text.length() ) {
				assertEquals( text.charAt( i - 1 ), (b[ i ] ^ 0x80) & 0xFF );
			}
		}
		assertEquals( 0x82, b[ 0 ] & 0xFF );
		assertEquals( 0x83, b[ b.length - 2 ] & 0xFF );
		assertEquals( cs, b[ b.length - 1 ] & 0xFF );
		// The file is the header, then 6000 leader cells, 11 cells per block byte and 1200 more
		// cells at 20 samples each, then 24000 further samples, one byte per sample: 44 + 20 ×
		// (6000 + 275 + 1200) + 24000 = 173544 bytes here.
		assertEquals( 44 + 20 * (6000 + 11 * b.length + 1200) + 24000, w.length );
	}


	@Test
	public void exportDataFileToWav() throws Exception
	{
		File dir = Files.createTempDirectory( "wav" ).toFile();
		File in = new File( dir, "d.txt" ), wav = new File( dir, "d.wav" );
		Files.write( in.toPath(), new byte[] { 'A', 13 } );
		// Two choosers open in turn, the input file first and then the WAV target, so the second
		// answerer is armed from inside the first.
		chooseFile( in, () -> chooseFile( wav, null ) );
		click( "action.export.data_file_to_wav" );
		byte[] b = decodeBlock( Files.readAllBytes( wav.toPath() ), 5 );
		// The two-byte input ends up as five block bytes, compared as a whole.
		assertArrayEquals( new byte[] { (byte) 0x81, (byte) 0x80, (byte) 0xC1, (byte) 0x8D, (byte) 0x84 }, b );
	}


	@Test
	public void convertDataFileEor() throws Exception
	{
		File dir = Files.createTempDirectory( "eor" ).toFile();
		File in = new File( dir, "in.txt" );
		File out = new File( dir, "out.txt" );
		// The input mixes CR LF, CR and LF record ends.
		Files.write( in.toPath(), "A\r\nB\rC\n".getBytes( "ISO-8859-1" ) );
		// An options dialog follows the input chooser; inside its answer the output chooser's
		// answerer is armed first, then the newline option is picked and OK is set.
		chooseFile( in, () -> answerNextDialog( d -> {
			chooseFile( out, null );
			find( d, JRadioButton.class, x -> x.getText().equals( Main.getText( "option.eor.nl" ) ) ).doClick( 0 );
			find( d, JOptionPane.class, x -> true ).setValue( JOptionPane.OK_OPTION );
		} ) );
		click( "action.convert_data_file_eor" );
		// Polls up to 20 seconds for the output file to appear.
		assertTrue( waitFor( () -> out.exists(), 20000 ) );
		// Each of the three ends counts as one record end and is written back as a single LF.
		assertEquals( "A\nB\nC\n", new String( Files.readAllBytes( out.toPath() ), "ISO-8859-1" ) );
	}


	/** Opens Settings > Settings and returns the dialog. */
	private static SettingsDlg openSettings() throws Exception
	{
		click( "action.settings.open" );
		// Searches the showing windows on the event thread and fails the test when no settings
		// dialog is visible.
		return onEdt( () -> {
			for( Window w : Window.getWindows() ) {
				if( w instanceof SettingsDlg && w.isShowing() ) {
					return (SettingsDlg) w;
				}
			}
			throw new AssertionError( "no settings dialog" );
		} );
	}


	@Test
	public void settingsRoundTrip() throws Exception
	{
		MainFrm f = frame();
		java.awt.Rectangle bounds = f.getBounds();
		// Moves and resizes the window so the bounds written later differ from the start bounds.
		onEdt( () -> f.setBounds( bounds.x + 7, bounds.y + 9, bounds.width + 31, bounds.height + 17 ) );
		SettingsDlg dlg = openSettings();
		JComboBox<?> fg = field( dlg, "comboColorAtStartFg" );
		JCheckBox cursor = field( dlg, "cbCursorAlwaysVisible" );
		onEdt( () -> {
			assertEquals( 4, ((JTabbedPane) field( dlg, "tabbedPane" )).getTabCount() );
			fg.setSelectedIndex( 2 );
			cursor.setSelected( true );
			// OK applies the choices at once, as the property and screen checks below show.
			clickButton( dlg, Main.getText( "action.ok" ) );
			JSpinner speed = field( f, "spinnerSpeed" );
			speed.setValue( 3 );
			((JCheckBox) field( f, "cbAudioEnabled" )).doClick( 0 );
			return null;
		} );
		assertEquals( "2", Main.getProperty( "start.color.fg" ) );
		assertTrue( (Boolean) field( f.getBCScreen(), "cursorAlwaysVisible" ) );

		click( "action.settings.save" );
		Properties p = new Properties();
		// Saving writes an XML properties file under the temporary home; its keys carry the
		// "zalvevia." prefix.
		File file = new File( home(), ".zalvevia/jbc_config.xml" );
		try( FileInputStream in = new FileInputStream( file ) ) {
			p.loadFromXML( in );
		}
		assertEquals( "2", p.getProperty( "zalvevia.start.color.fg" ) );
		assertEquals( String.valueOf( f.getWidth() ), p.getProperty( "zalvevia.main.window.width" ) );
		// CommandLineTest.run gets the temporary home, and its second result must start with the
		// title, the window bounds, the speed 3, the audio state false and the foreground colour
		// 2.
		String[] r = CommandLineTest.run( "zalvevia.CommandLineTest", home().getPath() );
		assertTrue( r[ 1 ].startsWith( "ZALVEVIA: " + Main.getText( "title.new_program" ) + "\n"
			+ f.getBounds() + "\n3\nfalse\n2\n" ), r[ 1 ] + r[ 2 ] );

		SettingsDlg dlg2 = openSettings();
		onEdt( () -> {
			((JCheckBox) field( dlg2, "cbCursorAlwaysVisible" )).setSelected( false );
			// Cancel must discard the cleared box, so the property stays "true".
			clickButton( dlg2, Main.getText( "action.cancel" ) );
			return null;
		} );
		assertEquals( "true", Main.getProperty( "cursor.always_visible" ) );

		SettingsDlg dlg3 = openSettings();
		onEdt( () -> {
			// Reset puts the dialog back to its defaults, foreground index 7 among them, and OK
			// then applies them.
			clickButton( dlg3, Main.getText( "action.reset" ) );
			assertEquals( 7, ((JComboBox<?>) field( dlg3, "comboColorAtStartFg" )).getSelectedIndex() );
			clickButton( dlg3, Main.getText( "action.ok" ) );
			((JSpinner) field( f, "spinnerSpeed" )).setValue( "Max" );
			f.setBounds( bounds );
			((JCheckBox) field( f, "cbAudioEnabled" )).doClick( 0 );
			return null;
		} );
		assertEquals( "7", Main.getProperty( "start.color.fg" ) );
		assertFalse( (Boolean) field( f.getBCScreen(), "cursorAlwaysVisible" ) );

		AtomicReference<Object> msg = new AtomicReference<>();
		// Deleting asks for confirmation, which the answerer grants.
		answerPane( JOptionPane.YES_OPTION, msg );
		click( "action.settings.delete" );
		// Deleting removes the whole settings folder, not only the file.
		assertFalse( file.getParentFile().exists() );
	}


	@Test
	public void helpAbout() throws Exception
	{
		AtomicReference<Object> msg = new AtomicReference<>();
		answerPane( JOptionPane.OK_OPTION, msg );
		onEdt( () -> {
			((javax.swing.JMenuItem) field( frame(), "mnuHelpAbout" )).doClick( 0 );
			return null;
		} );
		// The about box's message is an Object array: a name label followed by a text that starts
		// with the version.
		Object[] content = (Object[]) msg.get();
		assertEquals( "ZALVEVIA", ((JLabel) content[ 0 ]).getText() );
		assertTrue( content[ 1 ].toString().startsWith( Main.getText( "text.version" ) + " " + Main.VERSION ) );
	}
}
