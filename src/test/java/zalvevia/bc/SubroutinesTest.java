package zalvevia.bc;

import static org.junit.jupiter.api.Assertions.*;
import static zalvevia.TestApp.*;
import static zalvevia.bc.BCRun.*;

import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Issue 4: the standard subroutines. */
public class SubroutinesTest
{
	@AfterEach
	public void tearDown() throws Exception
	{
		cleanup();
	}


	@Test
	public void textSubroutines() throws Exception
	{
		start( "1000 GOSUB 100:HO=5:VE=3:GOSUB 110:PRINT \"HI\";:GOSUB 120\n"
			+ "1010 A=HO:B=VE:HO=0:VE=5:GOSUB 110:PRINT A;B\n"
			+ "1020 SR$=\"X\":GOSUB 150:PRINT\n"
			+ "1030 GOSUB 210:PRINT IN$;IN\n"
			+ "1040 GOSUB 200:PRINT IN;LEN(IN$):PRINT \"LOOP\"\n"
			+ "1050 GOSUB 200:IF IN=0 THEN 1050\n"
			+ "1060 PRINT IN$:HO=5:VE=3:GOSUB 220:PRINT IN\n"
			+ "1070 SR=3.25:GOSUB 300:PRINT \"[\";SR$;\"]\"\n"
			+ "1080 SR=2.5:CT=6:CN=2:GOSUB 310:PRINT \"[\";SR$;\"]\"\n"
			+ "1090 SR$=\"abc\":GOSUB 330:PRINT SR$\n"
			+ "1100 GOSUB 260:GOSUB 270:PRINT RV>=0 AND RV<1;FR>0\n"
			+ "1110 GOSUB 210:GOTO 950\n" );
		// Row 6 holds SR$ printed by GOSUB 150; the program then waits in GOSUB 210 for a key.
		waitRead( 6, "   X" );
		type( "K" );
		// no key since the last look: "" and 0
		assertTrue( waitFor( () -> screenRow( 9 ).equals( "LOOP" ), 60000 ) );
		// GOSUB 200 polls without waiting, and with no key since the last look it gives an empty
		// IN$ and IN 0.
		assertEquals( " 0  0", screenRow( 8 ) );
		type( "Z" );
		// "-1 -1" shows that RV lies in [0,1) and FR is above 0, true printing as -1; the program
		// then waits in GOSUB 210.
		waitRead( 15, "-1 -1" );
		// HO=5 and VE=3 put HI at column 5 of row 3, and GOSUB 120 reads back HO 7 and VE 3. K
		// comes back with code 75, and GOSUB 220 reads the H at that spot as 72. GOSUB 310 with
		// CT=6 and CN=2 pads 2.5 to six places with two decimals.
		String[] exp = { "", "", "", "     HI", "", " 7  3", "   X", "K 75", " 0  0", "LOOP",
				"Z", " 72", "[3.25]", "[  2.50]", "ABC" };
		for( int i = 0; i < exp.length; i++ ) {
			assertEquals( exp[ i ], screenRow( i ), "row " + i );
		}
		int[] hi = colors( 6, 6 );
		int[] normal = colors( 5, 1 );
		// The highlighted text from GOSUB 150 swaps the foreground and background of normal text.
		assertTrue( hi[ 0 ] == normal[ 1 ] && hi[ 1 ] == normal[ 0 ] && hi[ 0 ] != hi[ 1 ] );
		type( " " );
		assertTrue( waitForEnd( 60000 ) );
		// GOTO 950 clears the screen at the end, so the HI row is empty.
		assertEquals( "", screenRow( 3 ) );
	}


	@Test
	public void graphics() throws Exception
	{
		// Draws a square from (.1,.1) to (.9,.9), then a diagonal back to (.9,.9), then HELLO at
		// (.5,.2), then with CN=1 a point on the left edge at VE=.5.
		start( "1000 GOSUB 600:HO=.1:VE=.1:GOSUB 620\n"
			+ "1010 HO=.9:GOSUB 630:VE=.9:GOSUB 630:HO=.1:GOSUB 630:VE=.1:GOSUB 630\n"
			+ "1020 HO=.9:VE=.9:GOSUB 630\n"
			+ "1030 HO=.5:VE=.2:SR$=\"HELLO\":GOSUB 650\n"
			+ "1040 CN=1:HO=.1:VE=.5:GOSUB 620:GOSUB 210\n" );
		// GOSUB 210 waits for a key, holding the image still while it is read.
		assertTrue( waitFor( () -> field( screen(), "inputMonitor" ) != null, 60000 ) );
		try {
			assertTrue( screen().isGraphicsMode() );
			BufferedImage img = field( screen(), "image" );
			int w = img.getWidth();
			int h = img.getHeight();
			int bg = img.getRGB( 1, 1 );
			assertNotEquals( bg, img.getRGB( w / 2, Math.round( h * .1f ) ), "top" );
			assertNotEquals( bg, img.getRGB( Math.round( w * .9f ), h / 2 ), "right" );
			// The left edge is checked at h/3 because the CN=1 point at h/2 is expected in the
			// background colour.
			assertNotEquals( bg, img.getRGB( Math.round( w * .1f ), h / 3 ), "left" );
			assertEquals( bg, img.getRGB( Math.round( w * .1f ), h / 2 ), "CN=1" );
			assertNotEquals( bg, img.getRGB( w / 2, Math.round( h * .9f ) ), "bottom" );
			boolean diag = false;
			boolean text = false;
			for( int d = -1; d <= 1; d++ ) {
				// The diagonal passes through the centre; one pixel either side allows for
				// rounding.
				diag |= img.getRGB( w / 2 + d, h / 2 ) != bg;
			}
			for( int x = w / 2; x < w / 2 + 40; x++ ) {
				// Searches a region 40 pixels wide and 24 high from (w/2, .2h) for drawn text.
				for( int y = Math.round( h * .2f ) - 12; y < Math.round( h * .2f ) + 12; y++ ) {
					text |= img.getRGB( x, y ) != bg;
				}
			}
			assertTrue( diag && text, diag + " " + text );
			// This point lies between the lines, so it must stay background.
			assertEquals( bg, img.getRGB( w / 4, h * 3 / 4 ) );
		}
		finally {
			type( "x" );
			assertTrue( waitForEnd( 60000 ) );
		}
	}


	@Test
	public void breakKeyOff() throws Exception
	{
		// FR=1 with GOSUB 280 switches the break key off.
		start( "1000 FR=1:GOSUB 280\n1010 GOSUB 210:PRINT IN\n1020 GOTO 1010\n" );
		waitRead( 0, "" );
		flush();
		JMenuItem esc = field( frame(), "mnuPrgAbortESC" );
		// The ESC abort item is hidden while the break key is off.
		assertFalse( onEdt( () -> esc.isVisible() ) );
		// Key 27 reaches the program as an ordinary key, and the program keeps running; the Abort
		// menu item still ends it.
		screen().setCurKeyChar( 27 );
		waitRead( 0, " 27" );
		assertTrue( running() );
		click( "action.prg.abort" );
		assertTrue( waitForEnd( 60000 ) );
		assertTrue( ends( logText(), "bc.program_aborted" ), logText() );
		// The ESC item shows again once the program has ended.
		assertTrue( onEdt( () -> esc.isVisible() ) );
	}


	@Test
	public void keyOfEarlierRunDoesNotCount() throws Exception
	{
		start( "1000 A=100:GOTO 20\n1010 GOTO 1010\n" );
		// The Q typed in the first run must not reach the second run's first poll.
		type( "Q" );
		click( "action.prg.abort" );
		assertTrue( waitForEnd( 60000 ) );
		String log = run( "1000 A=100:GOTO 20\n1010 GOSUB 200:PRINT \"FIRST POLL\";IN:END\n" );
		assertEquals( "FIRST POLL 0", screenRow( 0 ), log );
	}


	@Test
	public void format310() throws Exception
	{
		String log = run( "1000 SR=2.345:CT=6:CN=2:GOSUB 310:PRINT \"[\";SR$;\"]\"\n"
			+ "1010 SR=-7:CT=5:CN=1:GOSUB 310:PRINT \"[\";SR$;\"]\"\n"
			+ "1020 SR=123.456:CT=6:CN=2:GOSUB 310:PRINT \"[\";SR$;\"]\"\n"
			+ "1030 SR=12345:CT=3:CN=0:GOSUB 310:PRINT \"[\";SR$;\"]\"\n"
			+ "1040 SR=-5:GOSUB 300:PRINT \"[\";SR$;\"]\":END\n" );
		// 2.345 rounds to 2.35 in six places; -7 with one decimal becomes -7.0 in five; 123.456
		// fills exactly six; 12345 doesn't fit three places and gives three stars; GOSUB 300 gives
		// -5 unpadded.
		String[] exp = { "[  2.35]", "[ -7.0]", "[123.46]", "[***]", "[-5]" };
		for( int i = 0; i < exp.length; i++ ) {
			assertEquals( exp[ i ], screenRow( i ), log );
		}
	}


	@Test
	public void wait450() throws Exception
	{
		long t = System.currentTimeMillis();
		start( "1000 SD=5:GOSUB 450:PRINT IN;\"[\";IN$;\"]\"\n1010 SD=100:GOSUB 450:PRINT IN$\n" );
		waitRead( 0, " 0 []" );
		// SD=5 waits at least 500 ms, and with no key it gives IN 0 and an empty IN$.
		assertTrue( System.currentTimeMillis() - t >= 500 );
		type( "Q" );
		assertTrue( waitForEnd( 60000 ) );
		// A key ends the SD=100 wait early and is returned in IN$.
		assertEquals( "Q", screenRow( 1 ) );
	}


	@Test
	public void line20And950() throws Exception
	{
		// After GOTO 20 the screen no longer shows A and the program goes on with 1020, the line
		// after 1000, so only B is left.
		String log = run( "1000 PRINT \"A\":GOTO 20\n1020 PRINT \"B\":END\n" );
		assertEquals( "B", screenRow( 0 ), log );
		assertEquals( "", screenRow( 1 ) );
		String prg = "1000 PRINT \"E\":GOTO 950\n";
		run( prg );
		// GOTO 950 clears the screen at the end unless goto950_without_cls is set.
		assertEquals( "", screenRow( 0 ) );
		String old = setting( "goto950_without_cls", "true" );
		try {
			run( prg );
			assertEquals( "E", screenRow( 0 ) );
		}
		finally {
			setting( "goto950_without_cls", old );
		}
	}


	@Test
	public void colorsFromCC() throws Exception
	{
		run( "1000 DIM CC(1):CC(0)=2:CC(1)=5:GOSUB 100:PRINT \"C\":SR$=\"H\":GOSUB 150:END\n" );
		// After GOSUB 100, CC(0) and CC(1) set the foreground and background of cells such as
		// (0,0) and (24,39); the highlighted row 1 has them swapped.
		assertArrayEquals( new int[] { 2, 5 }, colors( 0, 0 ) );
		assertArrayEquals( new int[] { 2, 5 }, colors( 24, 39 ) );
		assertArrayEquals( new int[] { 5, 2 }, colors( 1, 0 ) );
		run( "1000 GOSUB 100:PRINT \"C\":END\n" );
		// Without CC, the colours from the settings apply.
		assertArrayEquals( new int[] { BCScreen.getFgColorNumSetting(), BCScreen.getBgColorNumSetting() },
				colors( 0, 0 ) );
	}
}
