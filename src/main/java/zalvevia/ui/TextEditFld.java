/*
 * Edits a program text in a JTextArea, loads and saves it as ISO-8859-1 files, prints it and
 * offers undo, find and go-to-line. The dirty flag textChanged is set by the document listener
 * methods and cleared by setText and by a successful doSave. Changes of that flag and of the undo
 * state are reported to the MainFrm. Open and save dialogs start in a directory kept as text in
 * Main.getProgramPathFile(), which each successful open or save rewrites. doNew and doOpen call
 * confirmTextSaved before replacing the text.
 */
package zalvevia.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.undo.UndoManager;

import zalvevia.Main;

/**
 * Editor für den BASICODE-Programmtext
 */
public class TextEditFld
		extends JPanel
		implements DocumentListener, Printable, UndoableEditListener
{
	private MainFrm mainFrm;
	private JTextArea textArea;
	private JScrollPane scrollPane;
	private UndoManager undoMgr;
	private File file;
	private boolean textChanged;


	/**
	 * Konstruktor
	 * @param mainFrm Hauptfenster
	 */
	public TextEditFld( MainFrm mainFrm )
	{
		super( new BorderLayout( 0, 0 ) );
		this.mainFrm = mainFrm;
		this.undoMgr = new UndoManager();
		this.file = null;
		this.textChanged = false;

		this.textArea = new JTextArea( 25, 60 );
		this.textArea.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 13 ) );
		// The main frame receives caret moves, and this panel receives document and undo events;
		// all three are attached before any text is set.
		this.textArea.addCaretListener( mainFrm );
		this.textArea.getDocument().addDocumentListener( this );
		this.textArea.getDocument().addUndoableEditListener( this );

		this.scrollPane = new JScrollPane( this.textArea );
		this.add( this.scrollPane, BorderLayout.CENTER );
	}


	public boolean canUndo()
	{
		return this.undoMgr.canUndo();
	}


	/**
	 * Fragt bei ungespeicherten Änderungen nach, ob gespeichert werden soll.
	 * @return true, wenn fortgefahren werden kann
	 */
	public boolean confirmTextSaved()
	{
		boolean rv = true;
		// Yes continues only if the save succeeds, so cancelling the save dialog also cancels the
		// caller's action; No continues without saving.
		if( this.textChanged ) {
			switch( JOptionPane.showConfirmDialog(
						this,
						Main.getText( "confirm.save_changes" ),
						Main.getText( "title.confirm" ),
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE ) )
			{
				case JOptionPane.YES_OPTION:
					rv = this.doSave( false );
					break;
				case JOptionPane.NO_OPTION:
					break;
				default:
					// Cancel or the dialog closed
					rv = false;
			}
		}
		return rv;
	}


	public void doFind()
	{
		TextFinder textFinder = this.mainFrm.getTextFinder();
		textFinder.openFindDlg( this.textArea );
		// Find next and previous are enabled once a non-empty search text exists.
		if( textFinder.hasSearchText() ) {
			this.mainFrm.findNextPrevStateChanged( true );
		}
	}


	public void doFindNext()
	{
		this.mainFrm.getTextFinder().findNext( this.textArea );
	}


	public void doFindPrev()
	{
		this.mainFrm.getTextFinder().findPrev( this.textArea );
	}


	/**
	 * Fragt nach einer Zeilennummer und setzt den Textcursor an den Anfang der Zeile.
	 */
	public void doGotoLine()
	{
		String text = JOptionPane.showInputDialog(
						this,
						Main.getText( "label.line_number" ),
						Main.getText( "title.goto_line" ),
						JOptionPane.QUESTION_MESSAGE );
		// Null means the dialog was cancelled; input like "abc" shows an error, while out-of-range
		// numbers are clamped in gotoLine.
		if( text != null ) {
			try {
				this.gotoLine( Integer.parseInt( text.trim() ) );
			}
			catch( NumberFormatException ex ) {
				UIUtil.showErrorMsg(
					this,
					MessageFormat.format( Main.getText( "error.invalid_line_number" ), text ),
					null );
			}
		}
	}


	public void doNew()
	{
		if( this.confirmTextSaved() ) {
			this.setText( "", null );
		}
	}


	public void doOpen()
	{
		if( this.confirmTextSaved() ) {
			File file = UIUtil.showOpenFileDlg(
							this,
							Main.getText( "title.open_prg_file" ),
							this.getRecentDir(),
							null,
							null );
			if( file != null ) {
				if( this.openFile( file ) ) {
					this.setRecentDir( file );
				}
			}
		}
	}


	/**
	 * Druckt den Programmtext über den Druckdialog.
	 */
	public void doPrint()
	{
		// Without any print service an error is shown instead of the print dialog.
		if( PrinterJob.lookupPrintServices().length > 0 ) {
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintable( this );
			String fileName = this.getFileName();
			job.setJobName( fileName != null ? fileName : Main.APPNAME );
			// Papier und Ränder aus dem Dialog gelten auch für den Druck
			PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
			try {
				if( job.printDialog( attrs ) ) {
					job.print( attrs );
				}
			}
			catch( PrinterException ex ) {
				// PrinterIOException trägt die Meldung in der Ursache
				UIUtil.showErrorMsg(
					this,
					null,
					ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex );
			}
		} else {
			UIUtil.showErrorMsg( this, Main.getText( "error.no_printer" ), null );
		}
	}


	/**
	 * Speichert den Programmtext.
	 * @param as true, immer nach dem Dateinamen fragen
	 * @return true, wenn gespeichert wurde
	 */
	public boolean doSave( boolean as )
	{
		boolean rv = false;
		File file = this.file;
		if( as || (file == null) ) {
			file = UIUtil.showSaveFileDlg(
							this,
							Main.getText( "title.save_prg_file" ),
							this.getRecentDir(),
							this.getFileName(),
							null );
		}
		if( file != null ) {
			try {
				// The area separates lines with "\n"; they are written with the platform
				// separator, e.g. "\r\n" on Windows, and getBytes writes its replacement byte for
				// characters outside ISO-8859-1.
				String text = this.textArea.getText().replace( "\n", System.lineSeparator() );
				// java.io nennt im Fehlertext auch den Grund
				try ( OutputStream out = new FileOutputStream( file ) ) {
					out.write( text.getBytes( StandardCharsets.ISO_8859_1 ) );
				}
				// The file, the dirty flag and the recent directory change only after the write
				// succeeded; on an IOException the old file stays current and false is returned.
				this.file = file;
				this.textChanged = false;
				this.mainFrm.fireFileStatusChanged(
						MainFrm.STATUS_SAVE_ACTION | MainFrm.STATUS_TITLE );
				this.setRecentDir( file );
				rv = true;
			}
			catch( IOException ex ) {
				UIUtil.showErrorMsg( this, null, ex );
			}
		}
		return rv;
	}


	/**
	 * Wandelt den markierten Text in Großbuchstaben.
	 */
	public void doToUpper()
	{
		String text = this.textArea.getSelectedText();
		if( text != null ) {
			int pos = this.textArea.getSelectionStart();
			// Locale.ROOT keeps the result independent of the user's locale; the length can
			// change, e.g. "ß" becomes "SS", so the new selection uses the upper-case text's
			// length.
			text = text.toUpperCase( Locale.ROOT );
			this.textArea.replaceSelection( text );
			// replaceSelection leaves the caret after the inserted text, so the range is selected
			// again from the saved start.
			this.textArea.select( pos, pos + text.length() );
		}
	}


	public void doUndo()
	{
		if( this.undoMgr.canUndo() ) {
			this.undoMgr.undo();
		}
		// The main frame gets the state after undoing, so it can disable undo once the history is
		// empty.
		this.mainFrm.undoStateChanged( this.undoMgr.canUndo() );
	}


	/**
	 * Setzt threadsicher den Textcursor an den Anfang der Zeile.
	 * @param lno Zeile, beginnend mit 1
	 */
	public void fireGotoLine( int lno )
	{
		EventQueue.invokeLater( () -> this.gotoLine( lno ) );
	}


	public File getFile()
	{
		return this.file;
	}


	public String getFileName()
	{
		return this.file != null ? this.file.getName() : null;
	}


	public String getText()
	{
		return this.textArea.getText();
	}


	public JTextArea getTextArea()
	{
		return this.textArea;
	}


	public boolean hasTextChanged()
	{
		return this.textChanged;
	}


	/**
	 * Öffnet eine Programmdatei.
	 * @param file Datei
	 * @return true, wenn die Datei geladen wurde
	 */
	public boolean openFile( File file )
	{
		boolean rv = false;
		try ( InputStream in = new FileInputStream( file ) ) {
			String text = new String( in.readAllBytes(), StandardCharsets.ISO_8859_1 );
			// "\r\n" is replaced first so that it becomes one newline; replacing lone '\r' first
			// would turn each "\r\n" into two.
			this.setText( text.replace( "\r\n", "\n" ).replace( '\r', '\n' ), file );
			rv = true;
		}
		catch( IOException ex ) {
			UIUtil.showErrorMsg( this, null, ex );
		}
		return rv;
	}


	/**
	 * Setzt die bevorzugte Größe des Scrollfeldes zurück.
	 */
	public void resetPrefSize()
	{
		// A 1 x 1 preferred size lets the layout shrink the editor to the space it is given.
		this.scrollPane.setPreferredSize( new Dimension( 1, 1 ) );
		this.scrollPane.revalidate();
	}


	/*
	 * Ereignismethoden des Interface DocumentListener
	 */

	@Override
	public void changedUpdate( DocumentEvent e )
	{
		this.setTextChanged();
	}


	@Override
	public void insertUpdate( DocumentEvent e )
	{
		this.setTextChanged();
	}


	@Override
	public void removeUpdate( DocumentEvent e )
	{
		this.setTextChanged();
	}


	/*
	 * Ereignismethode des Interface Printable:
	 * Programmliste in Festbreitenschrift, zu lange Zeilen umgebrochen
	 */

	@Override
	public int print( Graphics g, PageFormat pf, int pageIndex )
	{
		// The page is laid out again on every call, from the current text and the font size from
		// PrintOptionsDlg; the job stops at the first page index that returns NO_SUCH_PAGE.
		g.setFont( new Font( Font.MONOSPACED, Font.PLAIN, PrintOptionsDlg.getFontSize() ) );
		FontMetrics fm = g.getFontMetrics();
		int lineHeight   = fm.getHeight();
		// Both counts are at least 1; e.g. an imageable height of 648 with a line height of 12
		// gives 54 lines per page.
		int linesPerPage = Math.max( (int) (pf.getImageableHeight() / lineHeight), 1 );
		int cols         = Math.max( (int) (pf.getImageableWidth() / fm.charWidth( 'W' )), 1 );

		// Zeilen auf die Seitenbreite umbrechen
		List<String> lines = new ArrayList<>();
		// split drops trailing empty lines, but an empty line inside the text still yields one
		// empty printed line through the do-while; a 170-character line with 80 columns becomes
		// pieces of 80, 80 and 10.
		for( String line : this.textArea.getText().split( "\n" ) ) {
			int pos = 0;
			do {
				int end = Math.min( pos + cols, line.length() );
				lines.add( line.substring( pos, end ) );
				pos = end;
			} while( pos < line.length() );
		}

		int rv    = NO_SUCH_PAGE;
		int first = pageIndex * linesPerPage;
		if( first < lines.size() ) {
			Graphics2D g2d = (Graphics2D) g;
			// Coordinates start at the imageable corner, and the first baseline lies one ascent
			// below its top.
			g2d.translate( pf.getImageableX(), pf.getImageableY() );
			g2d.setColor( Color.BLACK );
			int y = fm.getAscent();
			int n = Math.min( first + linesPerPage, lines.size() );
			for( int i = first; i < n; i++ ) {
				g2d.drawString( lines.get( i ), 0, y );
				y += lineHeight;
			}
			rv = PAGE_EXISTS;
		}
		return rv;
	}


	/*
	 * Ereignismethode des Interface UndoableEditListener
	 */

	@Override
	public void undoableEditHappened( UndoableEditEvent e )
	{
		this.undoMgr.addEdit( e.getEdit() );
		this.mainFrm.undoStateChanged( this.undoMgr.canUndo() );
	}


	/*
	 * private Hilfsmethoden
	 */

	/**
	 * Liefert das zuletzt verwendete Verzeichnis aus der Datei Main.getProgramPathFile().
	 * @return Verzeichnis oder null
	 */
	private File getRecentDir()
	{
		File dir = null;
		File pathFile = Main.getProgramPathFile();
		// A missing file or a read error leaves dir null, which the file dialogs receive as their
		// start directory.
		if( (pathFile != null) && pathFile.exists() ) {
			try {
				dir = new File( new String(
							Files.readAllBytes( pathFile.toPath() ),
							StandardCharsets.UTF_8 ).trim() );
			}
			catch( IOException ex ) {}
		}
		return dir;
	}


	private void gotoLine( int lno )
	{
		try {
			// The number is clamped to 1..line count and made zero-based, e.g. 0 goes to the first
			// line and 999 in a 20-line text to row 19.
			int row = Math.min( Math.max( lno, 1 ), this.textArea.getLineCount() ) - 1;
			this.textArea.setCaretPosition( this.textArea.getLineStartOffset( row ) );
			this.textArea.requestFocus();
		}
		catch( BadLocationException ex ) {}
	}


	/**
	 * Merkt sich das Verzeichnis der Datei in Main.getProgramPathFile().
	 * @param file Datei
	 */
	private void setRecentDir( File file )
	{
		File pathFile = Main.getProgramPathFile();
		// The absolute form gives a parent directory even for a relative name such as "a.bas";
		// write errors below are ignored.
		File dir      = file.getAbsoluteFile().getParentFile();
		if( (pathFile != null) && (dir != null) ) {
			Main.createSettingsDirIfNotExists();
			try {
				Files.write( pathFile.toPath(), dir.getPath().getBytes( StandardCharsets.UTF_8 ) );
			}
			catch( IOException ex ) {}
		}
	}


	/**
	 * Übernimmt einen neuen Text (neues Programm oder geöffnete Datei).
	 * @param text Text
	 * @param file Datei oder null
	 */
	private void setText( String text, File file )
	{
		// JTextArea.setText fires document and undo events itself, so the dirty flag and undo
		// history are reset afterwards; otherwise a freshly loaded file would count as changed and
		// could be undone to empty.
		this.textArea.setText( text );
		this.textArea.setCaretPosition( 0 );
		this.file = file;
		this.textChanged = false;
		this.undoMgr.discardAllEdits();
		this.mainFrm.undoStateChanged( false );
		this.mainFrm.fireFileStatusChanged( 0xFF );
	}


	private void setTextChanged()
	{
		// Only the first change after a load or save notifies the main frame, not every keystroke.
		if( !this.textChanged ) {
			this.textChanged = true;
			this.mainFrm.fireFileStatusChanged( MainFrm.STATUS_SAVE_ACTION | MainFrm.STATUS_TITLE );
		}
	}
}
