/*
 * Checks the printed program listing by rendering each page of the editor's Printable into a white
 * image the size of a default PageFormat and counting text rows as bands of inked scanlines.
 * Expected row, page and width counts are derived from the monospaced font at PrintOptionsDlg's
 * font size. The font size option is set through its dialog and reset after each test by removing
 * its property.
 */
package zalvevia.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zalvevia.Main;
import zalvevia.TestApp;

class PrintTest
{
	private static final PageFormat PF = new PageFormat();

	/** 100 lines, line 50 longer than the page */
	private static final String LONG = "500 REM " + "X".repeat( 292 );


	private static String program()
	{
		StringBuilder buf = new StringBuilder();
		for( int i = 1; i <= 100; i++ ) {
			buf.append( i == 50 ? LONG : (i * 10) + " REM LINE " + i ).append( '\n' );
		}
		return buf.toString();
	}


	/**
	 * Prints all pages into images.
	 * @return pages, text rows on all pages, rows on page 1, rightmost ink
	 */
	private static int[] printAll() throws Exception
	{
		TextEditFld ed = TestApp.field( TestApp.frame(), "textEditFld" );
		int[] rv = new int[ 4 ];
		while( true ) {
			BufferedImage img = new BufferedImage(
					(int) PF.getWidth(), (int) PF.getHeight(), BufferedImage.TYPE_INT_RGB );
			Graphics2D g = img.createGraphics();
			g.setColor( Color.WHITE );
			g.fillRect( 0, 0, img.getWidth(), img.getHeight() );
			int page = rv[ 0 ];
			// Pages are printed from 0 until print answers NO_SUCH_PAGE, which ends the loop.
			if( TestApp.onEdt( () -> ed.print( g, PF, page ) ) == Printable.NO_SUCH_PAGE ) {
				return rv;
			}
			rv[ 0 ]++;
			boolean prev = false;
			for( int y = 0; y < img.getHeight(); y++ ) {
				boolean ink = false;
				for( int x = 0; x < img.getWidth(); x++ ) {
					// A pixel counts as ink when its RGB is not pure white; the alpha byte is
					// masked off.
					if( (img.getRGB( x, y ) & 0xFFFFFF) != 0xFFFFFF ) {
						ink = true;
						rv[ 3 ] = Math.max( rv[ 3 ], x );
					}
				}
				// Each band of consecutive inked scanlines counts as one row, found where ink
				// follows a blank scanline.
				if( ink && !prev ) {
					rv[ 1 ]++;
					rv[ 2 ] += page == 0 ? 1 : 0;
				}
				prev = ink;
			}
		}
	}


	private static void setFontSize( int size, String btnKey ) throws Exception
	{
		TestApp.answerNextDialog( d -> {
			TestApp.find( d, JSpinner.class, x -> true ).setValue( size );
			TestApp.clickButton( d, Main.getText( btnKey ) );
		} );
		TestApp.click( "action.file.print_options" );
	}


	@AfterEach
	void resetFontSize()
	{
		Main.getProperties().remove( Main.PROP_PREFIX + "print.font_size" );
	}


	@Test
	void listingFillsPagesAndBreaksLongLine() throws Exception
	{
		TestApp.setProgram( program() );
		int[] r = printAll();

		Graphics2D g = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB ).createGraphics();
		FontMetrics fm = g.getFontMetrics(
				new Font( Font.MONOSPACED, Font.PLAIN, PrintOptionsDlg.getFontSize() ) );
		// perPage and cols follow from the imageable area and the font; e.g. with 80 columns the
		// 300-character line takes (300+79)/80 = 4 rows, giving 99 + 4 = 103 rows.
		int perPage = (int) (PF.getImageableHeight() / fm.getHeight());
		int cols    = (int) (PF.getImageableWidth() / fm.charWidth( 'W' ));
		int rows    = 99 + ((LONG.length() + cols - 1) / cols);

		// More than 101 rows means the long line wraps to at least three.
		assertTrue( rows > 101 );
		assertEquals( rows, r[ 1 ] );
		assertEquals( perPage, r[ 2 ] );
		assertEquals( (rows + perPage - 1) / perPage, r[ 0 ] );
		// No ink may pass the right edge of the imageable area.
		assertTrue( r[ 3 ] < PF.getImageableX() + PF.getImageableWidth() );
	}


	@Test
	void largerFontSizeOptionGivesMorePages() throws Exception
	{
		TestApp.setProgram( program() );
		int pages = printAll()[ 0 ];

		// Cancel must leave the page count unchanged; OK stores 16, and the larger font gives more
		// pages.
		setFontSize( 20, "action.cancel" );
		assertEquals( pages, printAll()[ 0 ] );

		setFontSize( 16, "action.ok" );
		assertEquals( 16, PrintOptionsDlg.getFontSize() );
		assertTrue( printAll()[ 0 ] > pages );
	}


	@Test
	void printWithoutPrinterShowsError() throws Exception
	{
		// Runs only where no print service exists, and captures the message of the error dialog.
		assumeTrue( PrinterJob.lookupPrintServices().length == 0 );
		TestApp.setProgram( "10 END\n" );
		AtomicReference<Object> msg = new AtomicReference<>();
		TestApp.answerNextDialog( d -> {
			JOptionPane p = TestApp.find( d, JOptionPane.class, x -> true );
			msg.set( p.getMessage() );
			p.setValue( JOptionPane.OK_OPTION );
		} );
		TestApp.click( "action.file.print" );
		assertEquals( Main.getText( "error.no_printer" ), msg.get() );
	}
}
