package zalvevia.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import zalvevia.Main;

/**
 * Editor für den BASICODE-Programmtext
 */
public class TextEditFld extends JPanel implements DocumentListener
{
	private MainFrm mainFrm;
	private JTextArea textArea;
	private JScrollPane scrollPane;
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
		this.file = null;
		this.textChanged = false;

		this.textArea = new JTextArea( 25, 60 );
		this.textArea.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 13 ) );
		this.textArea.addCaretListener( mainFrm );
		this.textArea.getDocument().addDocumentListener( this );

		this.scrollPane = new JScrollPane( this.textArea );
		this.add( this.scrollPane, BorderLayout.CENTER );
	}


	public boolean canUndo()
	{
		return false;
	}


	/**
	 * Fragt bei ungespeicherten Änderungen nach, ob gespeichert werden soll.
	 * @return true, wenn fortgefahren werden kann
	 */
	public boolean confirmTextSaved()
	{
		return true;
	}


	public void doFind()
	{
	}


	public void doFindNext()
	{
	}


	public void doFindPrev()
	{
	}


	public void doGotoLine()
	{
	}


	public void doNew()
	{
	}


	public void doOpen()
	{
	}


	public void doPrint()
	{
	}


	public void doSave( boolean as )
	{
	}


	public void doToUpper()
	{
	}


	public void doUndo()
	{
	}


	public void fireGotoLine( int lno )
	{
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
		try {
			String text = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.ISO_8859_1 );
			this.textArea.setText( text.replace( "\r\n", "\n" ).replace( '\r', '\n' ) );
			this.textArea.setCaretPosition( 0 );
			this.file = file;
			this.textChanged = false;
			this.mainFrm.fireFileStatusChanged( 0xFF );
			rv = true;
		}
		catch( IOException ex ) {
			UIUtil.showErrorMsg( this, file.getPath(), ex );
		}
		return rv;
	}


	/**
	 * Setzt die bevorzugte Größe des Scrollfeldes zurück.
	 */
	public void resetPrefSize()
	{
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


	private void setTextChanged()
	{
		if( !this.textChanged ) {
			this.textChanged = true;
			this.mainFrm.fireFileStatusChanged( MainFrm.STATUS_SAVE_ACTION | MainFrm.STATUS_TITLE );
		}
	}
}
