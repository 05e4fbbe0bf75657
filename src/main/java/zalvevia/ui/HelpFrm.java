/*
 * Shows the bundled HTML help pages in a read-only editor pane, in which a clicked link loads its
 * target into the same window. The window takes back its stored bounds, or else uses a default
 * size, and closing it from the title bar goes through doClose.
 */
package zalvevia.ui;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import zalvevia.Main;

/**
 * Fenster der Hilfe
 */
public class HelpFrm extends JFrame
{
	/**
	 * Both paths are resolved with getResource from the classpath root.
	 */
	private static final String PAGE_HOME    = "/help/home.htm";
	private static final String PAGE_LICENSE = "/help/license.htm";

	private JEditorPane editorPane;


	public HelpFrm()
	{
		UIUtil.setIconImagesAt( this );
		this.setTitle( Main.getText( "title.help" ) );
		// The close button does nothing by itself, so windowClosing routes it to doClose, which
		// hides and disposes the window.
		this.setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		this.addWindowListener( new WindowAdapter()
		{
			@Override
			public void windowClosing( WindowEvent e )
			{
				doClose();
			}
		} );

		this.editorPane = new JEditorPane();
		this.editorPane.setEditable( false );
		// Links laden die Zielseite in dasselbe Fenster
		this.editorPane.addHyperlinkListener( e -> {
			if( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED ) {
				// A link whose URL could not be built arrives as null and is then ignored by
				// setPage.
				setPage( e.getURL() );
			}
		} );
		this.add( new JScrollPane( this.editorPane ), BorderLayout.CENTER );

		if( !UIUtil.restoreWindowBounds(
					this,
					Main.getProperties(),
					"zalvevia.help." ) )
		{
			// Used only when restoreWindowBounds returns false, e.g. when no bounds are stored
			// under the "zalvevia.help." prefix.
			this.setSize( 700, 600 );
			this.setLocationByPlatform( true );
		}
	}


	public void doClose()
	{
		this.setVisible( false );
		this.dispose();
	}


	public void showHomePage()
	{
		// A missing resource yields null, and setPage then leaves the current page as it is.
		setPage( getClass().getResource( PAGE_HOME ) );
	}


	public void showLicensePage()
	{
		setPage( getClass().getResource( PAGE_LICENSE ) );
	}


	/*
	 * private Methoden
	 */

	private void setPage( URL url )
	{
		if( url != null ) {
			try {
				this.editorPane.setPage( url );
			}
			catch( IOException ex ) {
				UIUtil.showErrorMsg( this, null, ex );
			}
		}
	}
}
