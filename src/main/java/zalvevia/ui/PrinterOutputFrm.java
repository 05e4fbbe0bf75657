/*
 * Shows the text of numbered print documents from a map handed in by the caller, with a combo box
 * listing the numbers newest first and a read-only monospaced area for the chosen one. The caller
 * announces new numbers through printDocAdded and new content through printDocChanged. Both end in
 * showSelectedDoc, which reads the map again and shows the entry's toString().
 */
package zalvevia.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import zalvevia.Main;

/**
 * Fenster der Druckerausgabe des BASICODE-Programms
 */
public class PrinterOutputFrm extends JFrame
{
	private Map<Integer,Object> printDocs;
	private JComboBox<Integer> comboDocNum;
	private JTextArea textArea;


	public PrinterOutputFrm( Map<Integer,Object> printDocs )
	{
		this.printDocs = printDocs;

		UIUtil.setIconImagesAt( this );
		this.setTitle( Main.getText( "title.printer_output" ) );
		// Closing goes through the listener to doClose, which hides and disposes the window.
		this.setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		this.addWindowListener( new WindowAdapter()
		{
			@Override
			public void windowClosing( WindowEvent e )
			{
				doClose();
			}
		} );

		// Auswahl des Dokuments, das neueste zuerst
		List<Integer> docNums = new ArrayList<>( printDocs.keySet() );
		// Reverse order puts the highest number at index 0, e.g. 3, 2, 1, so the newest document
		// is preselected.
		Collections.sort( docNums, Collections.reverseOrder() );
		this.comboDocNum = new JComboBox<>( docNums.toArray( new Integer[ 0 ] ) );
		this.comboDocNum.addActionListener( e -> showSelectedDoc() );

		JPanel panelDoc = new JPanel( new FlowLayout( FlowLayout.LEFT, 5, 5 ) );
		panelDoc.add( new JLabel( Main.getText( "label.print_doc" ) ) );
		panelDoc.add( this.comboDocNum );
		this.add( panelDoc, BorderLayout.NORTH );

		this.textArea = new JTextArea();
		this.textArea.setEditable( false );
		this.textArea.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
		this.add( new JScrollPane( this.textArea ), BorderLayout.CENTER );

		// Saved bounds under the "zalvevia.printdoc." prefix win; without a valid saved size, the
		// window is 600 x 450 and placed by the platform.
		if( !UIUtil.restoreWindowBounds(
					this,
					Main.getProperties(),
					"zalvevia.printdoc." ) )
		{
			this.setSize( 600, 450 );
			this.setLocationByPlatform( true );
		}
		showSelectedDoc();
	}


	public void doClose()
	{
		this.setVisible( false );
		this.dispose();
	}


	public void printDocAdded( int docNum )
	{
		// Inserting at index 0 keeps the newest-first order, and the selection change fires the
		// action listener, which shows the document.
		this.comboDocNum.insertItemAt( docNum, 0 );
		// die Auswahl zeigt das neue Dokument an
		this.comboDocNum.setSelectedIndex( 0 );
	}


	public void printDocChanged( int docNum )
	{
		Object item = this.comboDocNum.getSelectedItem();
		// Only a change to the document currently shown needs the text refreshed; other numbers
		// are read when they get selected.
		if( (item != null) && (docNum == (Integer) item) ) {
			showSelectedDoc();
		}
	}


	/*
	 * private Methoden
	 */

	private void showSelectedDoc()
	{
		String text = "";
		Object item = this.comboDocNum.getSelectedItem();
		if( item != null ) {
			Object doc = this.printDocs.get( item );
			if( doc != null ) {
				text = doc.toString();
			}
		}
		this.textArea.setText( text );
		// The caret at the end scrolls to the most recently printed lines.
		this.textArea.setCaretPosition( text.length() );
	}
}
