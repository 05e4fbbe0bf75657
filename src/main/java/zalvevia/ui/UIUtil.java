package zalvevia.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

import zalvevia.Main;

/**
 * Hilfsfunktionen fuer die Benutzeroberflaeche
 */
public class UIUtil
{
	/** Pfade der Programmsymbole, vom kleinsten zum groessten */
	private static final String[] ICON_PATHS = {
			"/images/icon/zalvevia16.png",
			"/images/icon/zalvevia32.png",
			"/images/icon/zalvevia48.png" };

	/** Programmsymbole; leer, wenn keine Bilddatei vorhanden ist */
	private static List<Image> iconImages = null;


	/**
	 * Erzeugt einen Knopf mit Bild. Fehlt das Bild,
	 * wird der Text als Beschriftung verwendet.
	 * @param owner		Komponente, deren Klasse das Bild lädt
	 * @param imgPath	Pfad des Bildes
	 * @param text		Text (Tooltip bzw. Beschriftung)
	 * @return Knopf
	 */
	public static JButton createImageButton(
						Component owner,
						String    imgPath,
						String    text )
	{
		JButton btn = null;
		// Resolved through the owner's class: a path with leading "/" from the classpath root,
		// otherwise relative to that class's package.
		URL url = owner.getClass().getResource( imgPath );
		if( url != null ) {
			btn = new JButton( new ImageIcon( url ) );
			btn.setToolTipText( text );
		} else {
			btn = new JButton( text );
		}
		// Not focusable, so a click leaves the focus in the text or screen field.
		btn.setFocusable( false );
		return btn;
	}


	/**
	 * Zeigt threadsicher eine Fehlermeldung an.
	 * @param owner	Übergeordnete Komponente
	 * @param msg	Meldungstext
	 */
	public static void fireShowErrorMsg( Component owner, String msg )
	{
		// May be called from any thread; the dialog opens on the event thread.
		EventQueue.invokeLater( () -> showErrorMsg( owner, msg, null ) );
	}


	/**
	 * Liefert das größte Programmsymbol.
	 * @return Symbol oder null, wenn keins vorhanden ist
	 */
	public static Image getLargestIconImage()
	{
		List<Image> images = getIconImages();
		// ICON_PATHS runs from small to large, so the last loaded image is the largest.
		return images.isEmpty() ? null : images.get( images.size() - 1 );
	}


	/**
	 * Speichert Position und Größe eines Fensters in den Eigenschaften.
	 * @param window	Fenster
	 * @param props		Eigenschaften
	 * @param prefix	Präfix der Eigenschaftsschlüssel
	 */
	public static void getWindowBounds(
						Window     window,
						Properties props,
						String     prefix )
	{
		// Writes the same four keys that restoreWindowBounds reads.
		Rectangle r = window.getBounds();
		props.setProperty( prefix + "window.x", String.valueOf( r.x ) );
		props.setProperty( prefix + "window.y", String.valueOf( r.y ) );
		props.setProperty( prefix + "window.width", String.valueOf( r.width ) );
		props.setProperty( prefix + "window.height", String.valueOf( r.height ) );
	}


	/**
	 * Prüft, ob in der Textkomponente Text markiert ist.
	 * @param comp Textkomponente
	 * @return true, wenn Text markiert ist
	 */
	public static boolean hasSelection( JTextComponent comp )
	{
		return comp.getSelectionStart() != comp.getSelectionEnd();
	}


	/**
	 * Stellt Position und Größe eines Fensters aus den Eigenschaften wieder her.
	 * @param window	Fenster
	 * @param props		Eigenschaften
	 * @param prefix	Präfix der Eigenschaftsschlüssel
	 * @return true, wenn Position und Größe gespeichert waren
	 */
	public static boolean restoreWindowBounds(
						Window     window,
						Properties props,
						String     prefix )
	{
		boolean rv = false;
		try {
			// A missing key yields null, parseInt throws, and the method returns false.
			int x = Integer.parseInt( props.getProperty( prefix + "window.x" ) );
			int y = Integer.parseInt( props.getProperty( prefix + "window.y" ) );
			int w = Integer.parseInt( props.getProperty( prefix + "window.width" ) );
			int h = Integer.parseInt( props.getProperty( prefix + "window.height" ) );
			// Non-positive sizes are rejected. The position is not checked against the screens.
			if( (w > 0) && (h > 0) ) {
				window.setBounds( x, y, w, h );
				rv = true;
			}
		}
		catch( NumberFormatException ex ) {}
		return rv;
	}


	/**
	 * Setzt die Programmsymbole an einem Fenster.
	 * @param window Fenster
	 */
	public static void setIconImagesAt( Window window )
	{
		List<Image> images = getIconImages();
		// With no icons loaded the platform's default icon stays.
		if( !images.isEmpty() ) {
			window.setIconImages( images );
		}
	}


	/**
	 * Zentriert ein Fenster über seinem übergeordneten Fenster.
	 * @param window Fenster
	 */
	public static void setParentCentered( Window window )
	{
		Window owner = window.getOwner();
		// getLocationOnScreen needs the owner on screen; otherwise the window is centered on the
		// screen.
		if( (owner != null) && owner.isVisible() ) {
			Point     p  = owner.getLocationOnScreen();
			Dimension os = owner.getSize();
			Dimension ws = window.getSize();
			// The position is clamped to 0 so the top-left corner stays reachable. For example, an
			// owner at x=100, width 400, with a window width of 800 gives -100, which becomes 0.
			window.setLocation(
					Math.max( p.x + ((os.width - ws.width) / 2), 0 ),
					Math.max( p.y + ((os.height - ws.height) / 2), 0 ) );
		} else {
			window.setLocationRelativeTo( null );
		}
	}


	/**
	 * Setzt das Tastaturkürzel eines Menüeintrags.
	 * @param item		Menüeintrag
	 * @param ch		Taste
	 * @param shift		true, mit Umschalttaste
	 */
	public static void setShortcutAt( JMenuItem item, char ch, boolean shift )
	{
		// This is the platform's menu shortcut key, such as Ctrl or Command.
		int modifiers = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		if( shift ) {
			modifiers |= InputEvent.SHIFT_DOWN_MASK;
		}
		// ch widens to int and is taken as a key code. VK codes equal 'A'–'Z' and '0'–'9', so
		// lowercase letters do not work here.
		item.setAccelerator( KeyStroke.getKeyStroke( ch, modifiers ) );
	}


	/**
	 * Zeigt eine Fehlermeldung an.
	 * @param owner	Übergeordnete Komponente
	 * @param msg	Meldungstext oder null
	 * @param ex	Ausnahme oder null
	 */
	public static void showErrorMsg( Component owner, String msg, Exception ex )
	{
		StringBuilder buf = new StringBuilder( 256 );
		if( msg != null ) {
			buf.append( msg );
		}
		if( ex != null ) {
			// An exception without a message is shown by its class name.
			String exMsg = Main.emptyToNull( ex.getMessage() );
			// The line break is added only between a message and the exception text.
			if( buf.length() > 0 ) {
				buf.append( '\n' );
			}
			buf.append( exMsg != null ? exMsg : ex.getClass().getName() );
		}
		JOptionPane.showMessageDialog(
				owner,
				buf.toString(),
				Main.getText( "title.error" ),
				JOptionPane.ERROR_MESSAGE );
	}


	/**
	 * Dateiauswahldialog zum Öffnen anzeigen
	 * @return Ausgewählte Datei oder null
	 */
	public static File showOpenFileDlg(
					Component  owner,
					String     title,
					File       dir,
					String     presetName,
					FileFilter filter )
	{
		JFileChooser fc = createFileChooser( title, dir, presetName, filter );
		return fc.showOpenDialog( owner ) == JFileChooser.APPROVE_OPTION ?
							fc.getSelectedFile()
							: null;
	}


	/**
	 * Dateiauswahldialog zum Speichern anzeigen
	 * @return Ausgewählte Datei oder null
	 */
	public static File showSaveFileDlg(
					Component  owner,
					String     title,
					File       dir,
					String     presetName,
					FileFilter filter )
	{
		JFileChooser fc = createFileChooser( title, dir, presetName, filter );
		return fc.showSaveDialog( owner ) == JFileChooser.APPROVE_OPTION ?
							fc.getSelectedFile()
							: null;
	}


	/*
	 * private Hilfsmethoden
	 */

	private static JFileChooser createFileChooser(
					String     title,
					File       dir,
					String     presetName,
					FileFilter filter )
	{
		// A null dir opens the chooser in its default directory.
		JFileChooser fc = new JFileChooser( dir );
		fc.setDialogTitle( title );
		if( filter != null ) {
			fc.setFileFilter( filter );
		}
		if( presetName != null ) {
			// The preset name is placed in the chooser's current directory.
			fc.setSelectedFile( new File( fc.getCurrentDirectory(), presetName ) );
		}
		return fc;
	}


	/**
	 * Loaded once under the class lock. Missing files are skipped, and an empty list is cached
	 * too.
	 */
	private static synchronized List<Image> getIconImages()
	{
		if( iconImages == null ) {
			iconImages = new ArrayList<>();
			for( String path : ICON_PATHS ) {
				URL url = UIUtil.class.getResource( path );
				if( url != null ) {
					iconImages.add( new ImageIcon( url ).getImage() );
				}
			}
		}
		return iconImages;
	}


	private UIUtil()
	{
		// Instanziierung verhindern
	}
}
