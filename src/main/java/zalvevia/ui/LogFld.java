package zalvevia.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import zalvevia.Main;

/**
 * Protokollfeld für die Meldungen der Syntaxprüfung und der Programmausführung.
 * Ein Doppelklick auf eine Meldung mit Zeilennummer setzt den Textcursor
 * im Editor auf diese Zeile.
 */
public class LogFld extends JPanel
{
	private MainFrm mainFrm;
	private JTextArea textArea;
	private JScrollPane scrollPane;


	/**
	 * Konstruktor
	 * @param mainFrm Hauptfenster
	 */
	public LogFld( MainFrm mainFrm )
	{
		super( new BorderLayout( 0, 0 ) );
		this.mainFrm = mainFrm;

		this.textArea = new JTextArea( 8, 40 );
		this.textArea.setEditable( false );
		this.textArea.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
		// Auswahl im Protokoll für Kopieren melden, nicht aber das Anfügen von Meldungen
		this.textArea.addCaretListener( e -> {
			if( textArea.hasFocus() ) {
				mainFrm.caretUpdate( e );
			}
		} );
		this.textArea.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				if( e.getClickCount() == 2 ) {
					gotoLineAt( textArea.viewToModel2D( e.getPoint() ) );
				}
			}
		} );

		this.scrollPane = new JScrollPane( this.textArea );
		this.add( this.scrollPane, BorderLayout.CENTER );
	}


	/**
	 * Fügt Text an das Protokoll an.
	 * @param text Anzufügender Text
	 */
	public void appendText( String text )
	{
		this.textArea.append( text );
		// Moving the caret to the end keeps the newest message in view.
		this.textArea.setCaretPosition( this.textArea.getDocument().getLength() );
	}


	/**
	 * Löscht das Protokoll.
	 */
	public void clear()
	{
		this.textArea.setText( "" );
	}


	/**
	 * Setzt die bevorzugte Größe des Scrollfeldes zurück,
	 * nachdem das Fenster gepackt wurde.
	 */
	public void resetPrefSize()
	{
		// A 1x1 preferred size lets the layout shrink the log after pack instead of holding its
		// initial 8 rows.
		this.scrollPane.setPreferredSize( new Dimension( 1, 1 ) );
		this.scrollPane.revalidate();
	}


	/*
	 * private Hilfsmethoden
	 */

	/**
	 * Springt im Editor zu der Zeile, die die Meldung an der Position nennt.
	 * Meldungen beginnen mit dem Text von "bc.error_in_line"
	 * bzw. "bc.warning_in_line" vor der Zeilennummer.
	 * @param pos Position im Protokoll
	 */
	private void gotoLineAt( int pos )
	{
		try {
			int    row   = this.textArea.getLineOfOffset( pos );
			int    start = this.textArea.getLineStartOffset( row );
			int    end   = this.textArea.getLineEndOffset( row );
			String line  = this.textArea.getText( start, end - start );
			for( String key : new String[] { "bc.error_in_line", "bc.warning_in_line" } ) {
				String text = Main.getText( key );
				// Only the text before the {0} placeholder is compared; the number is read from
				// the same offset in the log line.
				int    idx  = text.indexOf( "{0}" );
				if( (idx >= 0) && line.startsWith( text.substring( 0, idx ) ) ) {
					int lno = 0;
					// Reading stops at the first non-digit. Example: prefix length 14 and "120:
					// ..." following it gives 120.
					for( int i = idx; i < line.length(); i++ ) {
						char ch = line.charAt( i );
						if( (ch < '0') || (ch > '9') ) {
							break;
						}
						lno = (lno * 10) + (ch - '0');
					}
					// No digits or 0 means no jump; the first matching key ends the search either
					// way.
					if( lno > 0 ) {
						this.mainFrm.fireGotoEditorLine( lno );
					}
					break;
				}
			}
		}
		catch( BadLocationException ex ) {}
	}
}
