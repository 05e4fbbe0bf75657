/*
 * Opens the help window from the Help menu, follows links between the home and license pages by
 * firing the same hyperlink event a click would, and opens the license page from its own menu
 * item. assertPage polls the pane for up to 20 s until both its URL and its text match. The help
 * window is closed in finally, so a failed check does not leave it open.
 */
package zalvevia.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.Test;

import zalvevia.Main;
import zalvevia.TestApp;

/**
 * Help > ZALVEVIA help and Help > License through the menus of the real main window.
 */
public class HelpFrmTest
{
	/** Waits until the pane shows the page and its text holds the words. */
	private static void assertPage( JEditorPane p, String page, String words ) throws Exception
	{
		assertTrue( TestApp.waitFor( () -> TestApp.onEdt( () -> {
			URL url = p.getPage();
			// A page counts only when the URL path ends in /help/ plus its name and the document
			// text contains the words.
			return url != null && url.getPath().endsWith( "/help/" + page )
				&& p.getDocument().getText( 0, p.getDocument().getLength() ).contains( words );
		} ), 20000 ), page );
	}


	/** Clicks the link to the page, as the user would. */
	private static void follow( JEditorPane p, String page ) throws Exception
	{
		TestApp.onEdt( () -> {
			HTMLDocument d = (HTMLDocument) p.getDocument();
			for( HTMLDocument.Iterator it = d.getIterator( HTML.Tag.A ); it.isValid(); it.next() ) {
				// Only an anchor whose href equals the page name exactly is followed; the event's
				// URL is resolved against the document base, and a missing link fails the test.
				if( page.equals( it.getAttributes().getAttribute( HTML.Attribute.HREF ) ) ) {
					try {
						p.fireHyperlinkUpdate( new HyperlinkEvent(
							p, HyperlinkEvent.EventType.ACTIVATED, new URL( d.getBase(), page ) ) );
					}
					catch( Exception ex ) {
						throw new RuntimeException( ex );
					}
					return;
				}
			}
			throw new AssertionError( "no link to " + page );
		} );
	}


	@Test
	public void pagesLoadAndLink() throws Exception
	{
		MainFrm f = TestApp.frame();
		String text = MessageFormat.format( Main.getText( "action.help.home" ), "ZALVEVIA" );
		JMenuItem home = TestApp.onEdt( () -> {
			// The home item is looked up in the menu at index 5 by its formatted text, with
			// "ZALVEVIA" filling the placeholder.
			for( Component c : f.getJMenuBar().getMenu( 5 ).getMenuComponents() ) {
				if( c instanceof JMenuItem && text.equals( ((JMenuItem) c).getText() ) ) {
					return (JMenuItem) c;
				}
			}
			return null;
		} );
		TestApp.onEdt( () -> home.doClick( 0 ) );
		HelpFrm help = TestApp.field( f, "helpFrm" );
		JEditorPane p = TestApp.field( help, "editorPane" );
		try {
			assertPage( p, "home.htm", "GOSUB 20" );
			follow( p, "license.htm" );
			assertPage( p, "license.htm", "GNU General Public License version 3" );
			follow( p, "home.htm" );
			assertPage( p, "home.htm", "Shift+F9" );

			TestApp.click( "action.help.license" );
			assertPage( p, "license.htm", "https://www.gnu.org/licenses/gpl-3.0.html" );
		}
		finally {
			TestApp.onEdt( () -> help.doClose() );
		}
	}
}
