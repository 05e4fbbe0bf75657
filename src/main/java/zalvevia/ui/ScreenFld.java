/*
 * Displays a BCScreen inside the component's insets and forwards keyboard input to it. Typed
 * characters go to keyTyped, while cursor keys and Escape are turned into numeric codes for
 * setCurKeyChar. The preferred size follows the BCScreen's width and height when updPrefSize is
 * called.
 */
package zalvevia.ui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import zalvevia.bc.BCScreen;

/**
 * Komponente zur Anzeige des BC-Bildschirms,
 * die die Tastatureingaben an den BC-Bildschirm weitergibt.
 */
public class ScreenFld extends JComponent implements KeyListener
{
	private BCScreen bcScreen;


	/**
	 * Konstruktor
	 * @param bcScreen BC-Bildschirmobjekt
	 */
	public ScreenFld( BCScreen bcScreen )
	{
		this.bcScreen = bcScreen;
		// Being focusable, and taking the focus on a mouse press, is what lets key events reach
		// this component.
		this.setFocusable( true );
		this.setOpaque( true );
		this.addKeyListener( this );
		this.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				requestFocus();
			}
		} );
	}


	/**
	 * Deaktiviert threadsicher das Feld.
	 */
	public void fireSetDisabled()
	{
		// The change runs on the event dispatch thread, so callers on other threads can use it.
		EventQueue.invokeLater( () -> this.setEnabled( false ) );
	}


	/**
	 * Übernimmt die bevorzugte Größe aus dem BC-Bildschirm.
	 */
	public void updPrefSize()
	{
		Insets insets = this.getInsets();
		this.setPreferredSize(
				new Dimension(
					this.bcScreen.getWidth() + insets.left + insets.right,
					this.bcScreen.getHeight() + insets.top + insets.bottom ) );
		// Revalidating makes the parent layout pick up the new preferred size.
		this.revalidate();
	}


	@Override
	protected void paintComponent( Graphics g )
	{
		Insets insets = this.getInsets();
		int w = this.getWidth() - insets.left - insets.right;
		int h = this.getHeight() - insets.top - insets.bottom;
		if( (w > 0) && (h > 0) ) {
			// Drawing goes into a copy translated and clipped to the area inside the insets, and
			// BCScreen gets that area's size; the copy is disposed even if painting throws.
			Graphics g1 = g.create( insets.left, insets.top, w, h );
			try {
				this.bcScreen.paint( g1, w, h );
			}
			finally {
				g1.dispose();
			}
		}
	}


	/*
	 * Ereignismethoden des Interface KeyListener
	 */

	@Override
	public void keyPressed( KeyEvent e )
	{
		// Tasten ohne Zeichen erhalten ihre BASICODE-Codes.
		// ESC wird nicht verbraucht, damit das Menükürzel "Abbrechen" wirkt.
		int code = 0;
		// Left, right, down and up become 28 to 31, and Escape becomes 27; other keys leave code
		// at 0 and are ignored here, since their characters arrive through keyTyped.
		switch( e.getKeyCode() ) {
			case KeyEvent.VK_LEFT:
				code = 28;
				break;
			case KeyEvent.VK_RIGHT:
				code = 29;
				break;
			case KeyEvent.VK_DOWN:
				code = 30;
				break;
			case KeyEvent.VK_UP:
				code = 31;
				break;
			case KeyEvent.VK_ESCAPE:
				code = 27;
				break;
		}
		if( code != 0 ) {
			this.bcScreen.setCurKeyChar( code );
		}
	}


	@Override
	public void keyReleased( KeyEvent e )
	{
		// leer
	}


	@Override
	public void keyTyped( KeyEvent e )
	{
		char ch = e.getKeyChar();
		// Keys without a character report CHAR_UNDEFINED and are skipped.
		if( ch != KeyEvent.CHAR_UNDEFINED ) {
			this.bcScreen.keyTyped( ch );
		}
	}
}
