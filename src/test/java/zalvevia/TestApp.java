package zalvevia;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import zalvevia.bc.BCScreen;
import zalvevia.ui.MainFrm;

/**
 * Test helper: starts the program once per test JVM through Main.main, with user.home in a
 * temporary folder, and drives its main window on the event thread.
 */
public final class TestApp
{
	/**
	 * These are static, so one program instance serves all test classes of the JVM.
	 */
	private static MainFrm frame = null;
	private static File home = null;


	/** The main window, started through Main.main at the first call. */
	public static synchronized MainFrm frame() throws Exception
	{
		if( frame == null ) {
			// user.home is pointed at a temporary folder before Main.main, so the program reads
			// and writes its settings there.
			home = Files.createTempDirectory( "zalvevia-home" ).toFile();
			System.setProperty( "user.home", home.getPath() );
			Main.main( new String[ 0 ] );
			// This polls up to 20 s for the shown window. If none appears, frame stays null and
			// null is returned.
			long end = System.currentTimeMillis() + 20000;
			while( frame == null && System.currentTimeMillis() < end ) {
				for( Frame f : Frame.getFrames() ) {
					if( f instanceof MainFrm && f.isShowing() ) {
						frame = (MainFrm) f;
					}
				}
				Thread.sleep( 50 );
			}
			// Two passes are made, since events run by the first may queue more.
			flush();
			flush();
		}
		return frame;
	}


	/** The temporary home folder of the test JVM. */
	public static File home() throws Exception
	{
		frame();
		return home;
	}


	/** Waits until the events queued so far have run. */
	public static void flush() throws Exception
	{
		EventQueue.invokeAndWait( () -> {} );
	}


	/**
	 * A lambda that yields a value, or a block ending in return, picks the Callable overload below
	 * instead.
	 */
	public static void onEdt( Runnable r ) throws Exception
	{
		EventQueue.invokeAndWait( r );
	}


	public static <T> T onEdt( Callable<T> c ) throws Exception
	{
		AtomicReference<T> ref = new AtomicReference<>();
		AtomicReference<Exception> err = new AtomicReference<>();
		// Exceptions from the callable are rethrown on the calling thread. Errors such as failed
		// assertions are not caught here and reach the caller wrapped by invokeAndWait.
		EventQueue.invokeAndWait( () -> {
			try {
				ref.set( c.call() );
			}
			catch( Exception ex ) {
				err.set( ex );
			}
		} );
		if( err.get() != null ) {
			throw err.get();
		}
		return ref.get();
	}


	/** Reads a private field, also of a superclass. */
	@SuppressWarnings( "unchecked" )
	public static <T> T field( Object o, String name ) throws Exception
	{
		// This runs on the calling thread. It walks up to Object and throws NoSuchFieldException
		// when no class declares the name.
		Class<?> cls = o.getClass();
		while( cls != null ) {
			try {
				Field f = cls.getDeclaredField( name );
				f.setAccessible( true );
				return (T) f.get( o );
			}
			catch( NoSuchFieldException ex ) {
				cls = cls.getSuperclass();
			}
		}
		throw new NoSuchFieldException( name );
	}


	/** The menu item whose text is the resource text of the key. */
	public static JMenuItem menuItem( String key ) throws Exception
	{
		String text = Main.getText( key );
		return onEdt( () -> {
			for( int i = 0; i < frame().getJMenuBar().getMenuCount(); i++ ) {
				JMenu menu = frame().getJMenuBar().getMenu( i );
				for( Component c : menu.getMenuComponents() ) {
					// Only visible items count, so of two items with the same text the shown one
					// is taken. Submenus are not searched.
					if( c instanceof JMenuItem && text.equals( ((JMenuItem) c).getText() )
						&& c.isVisible() )
					{
						return (JMenuItem) c;
					}
				}
			}
			throw new IllegalArgumentException( key );
		} );
	}


	/** Clicks the menu item of the key, as a user would. */
	public static void click( String key ) throws Exception
	{
		JMenuItem item = menuItem( key );
		// Through invokeAndWait, an item that opens a modal dialog blocks here until the dialog
		// closes. Such dialogs must be answered by answerNextDialog, armed earlier.
		onEdt( () -> item.doClick( 0 ) );
		flush();
	}


	/** Puts the text into the editor. */
	public static void setProgram( String text ) throws Exception
	{
		MainFrm f = frame();
		onEdt( () -> {
			try {
				JTextArea ta = ((zalvevia.ui.TextEditFld) field( f, "textEditFld" )).getTextArea();
				ta.setText( text );
				ta.setCaretPosition( 0 );
			}
			catch( Exception ex ) {
				throw new RuntimeException( ex );
			}
		} );
	}


	/** The text of the log. */
	public static String logText() throws Exception
	{
		flush();
		Object logFld = field( frame(), "logFld" );
		JTextArea ta = field( logFld, "textArea" );
		return onEdt( () -> ta.getText() );
	}


	public static BCScreen screen() throws Exception
	{
		return frame().getBCScreen();
	}


	/** The text of a screen row, trailing blanks removed. */
	public static String screenRow( int row ) throws Exception
	{
		BCScreen s = screen();
		StringBuilder buf = new StringBuilder();
		for( int col = 0; col < s.getCharCols(); col++ ) {
			int ch = s.getCharAt( row, col );
			// Cells holding 0 or less read as blanks.
			buf.append( ch > 0 ? (char) ch : ' ' );
		}
		return buf.toString().replaceAll( "\\s+$", "" );
	}


	/** Types the characters into the screen ('\r' ends a line). */
	public static void type( String text ) throws Exception
	{
		for( char ch : text.toCharArray() ) {
			screen().keyTyped( ch );
			Thread.sleep( 5 );
		}
	}


	/** True while a program runs. */
	public static boolean running() throws Exception
	{
		return field( frame(), "bcRuntime" ) != null;
	}


	/** Waits at most the given time until no program runs; true when it ended. */
	public static boolean waitForEnd( long millis ) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while( running() && System.currentTimeMillis() < end ) {
			Thread.sleep( 20 );
		}
		// Events of the program's end that are still queued run before the answer is given.
		flush();
		flush();
		return !running();
	}


	/** Waits until the condition holds, at most the given time. */
	public static boolean waitFor( Callable<Boolean> cond, long millis ) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while( System.currentTimeMillis() < end ) {
			if( cond.call() ) {
				return true;
			}
			Thread.sleep( 20 );
		}
		// One last look is taken after the deadline, so a condition met during the final sleep
		// still counts.
		return cond.call();
	}


	/** Puts the program into the editor, runs it (F9) and waits for its end. */
	public static void runProgram( String text, long millis ) throws Exception
	{
		setProgram( text );
		click( "action.prg.run" );
		waitForEnd( millis );
	}


	/**
	 * Answers the next modal dialog that opens: a daemon thread waits for a new showing dialog
	 * and hands it to the action on the event thread. Call it before the action that opens the
	 * dialog.
	 */
	public static void answerNextDialog( Consumer<JDialog> action )
	{
		// Windows already showing are noted before the action, so they are never taken for the new
		// dialog.
		Set<Window> before = new HashSet<>();
		for( Window w : Window.getWindows() ) {
			if( w.isShowing() ) {
				before.add( w );
			}
		}
		Thread t = new Thread( () -> {
			long end = System.currentTimeMillis() + 20000;
			// After 20 s without a new dialog the thread ends without any sign.
			while( System.currentTimeMillis() < end ) {
				for( Window w : Window.getWindows() ) {
					if( w instanceof JDialog && w.isShowing() && !before.contains( w ) ) {
						try {
							// The pause lets the dialog fill before the action looks for its
							// parts.
							Thread.sleep( 200 );
							EventQueue.invokeAndWait( () -> action.accept( (JDialog) w ) );
						}
						catch( Exception ex ) {
							// Failures are only printed; the test notices them through a timeout
							// or a later assertion.
							ex.printStackTrace();
						}
						return;
					}
				}
				try {
					Thread.sleep( 20 );
				}
				catch( InterruptedException ex ) {
					return;
				}
			}
		} );
		// The thread is a daemon, so a watcher still waiting never keeps the JVM alive.
		t.setDaemon( true );
		t.start();
	}


	/** The first component below the container that matches. */
	@SuppressWarnings( "unchecked" )
	public static <T extends Component> T find( Container c, Class<T> cls, Predicate<T> p )
	{
		// The search is depth first, in component order, and returns null when nothing matches.
		for( Component child : c.getComponents() ) {
			if( cls.isInstance( child ) && p.test( (T) child ) ) {
				return (T) child;
			}
			if( child instanceof Container ) {
				T found = find( (Container) child, cls, p );
				if( found != null ) {
					return found;
				}
			}
		}
		return null;
	}


	/** Clicks the button with the text in the dialog. */
	public static void clickButton( Container c, String text )
	{
		AbstractButton b = find( c, AbstractButton.class, x -> text.equals( x.getText() ) );
		if( b == null ) {
			throw new IllegalArgumentException( text );
		}
		b.doClick( 0 );
	}


	private TestApp()
	{
	}
}
