/*
 * Runs BASICODE programs that use the data-file subroutines: 500 opens the file named by NF$ in
 * mode NF, 540 reads a record into IN$, 560 writes SR$ and 580 closes, with IN as the status. The
 * tests check where relative names resolve, which record end each setting writes, how mixed record
 * ends are read, and that an abort still leaves the written data in the file.
 */
package zalvevia.bc;

import static org.junit.jupiter.api.Assertions.*;
import static zalvevia.TestApp.*;
import static zalvevia.bc.BCRun.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalvevia.Main;
import zalvevia.ui.TextEditFld;

/** Issue 6: data files. */
public class DataFileTest
{
	@AfterEach
	public void tearDown() throws Exception
	{
		cleanup();
	}


	@TempDir
	File dir;


	private String path( String name )
	{
		return new File( dir, name ).getAbsolutePath();
	}


	@Test
	public void writeAndReadInProgramFolder() throws Exception
	{
		File prg = new File( dir, "prg.bas" );
		Files.writeString( prg.toPath(), "1000 NF=1:NF$=\"D.TXT\":GOSUB 500:PRINT IN\n"
			+ "1010 FOR I=1 TO 3:SR$=\"R\"+CHR$(48+I):GOSUB 560:NEXT I\n"
			+ "1020 GOSUB 580:NF=0:GOSUB 500\n"
			+ "1030 FOR I=1 TO 4:GOSUB 540:PRINT IN;IN$:NEXT I\n"
			+ "1040 GOSUB 580:NF=2:NF$=\"NO.TXT\":GOSUB 500:PRINT IN:END\n" );
		TextEditFld ed = field( frame(), "textEditFld" );
		// The program is opened from a file so that its relative data file names resolve in that
		// file's folder.
		assertTrue( onEdt( () -> ed.openFile( prg ) ) );
		try {
			click( "action.prg.run" );
			assertTrue( waitForEnd( 60000 ) );
			// Row 0 is the status of opening for writing; rows 1 to 3 are the three records read
			// back; the fourth read finds no record and prints 1 with an empty IN$; opening a
			// missing file with NF=2 prints -1.
			String[] exp = { " 0", " 0 R1", " 0 R2", " 0 R3", " 1", "-1" };
			for( int i = 0; i < exp.length; i++ ) {
				assertEquals( exp[ i ], screenRow( i ), logText() );
			}
			assertEquals( new File( dir, "D.TXT" ), field( frame(), "recentDataFile" ) );
		}
		finally {
			// Resets the editor so later tests don't start from this opened file.
			onEdt( () -> ed.doNew() );
		}
	}


	@Test
	public void endOfRecordSettings() throws Exception
	{
		// The setting holds escaped text, a backslash followed by r or n, not the control
		// characters themselves.
		String[][] cases = { { "\\r", "A\rB\r" }, { "\\r\\n", "A\r\nB\r\n" }, { "\\n", "A\nB\n" } };
		String old = Main.getProperty( "data_file.end_of_record" );
		try {
			for( String[] c : cases ) {
				setting( "data_file.end_of_record", c[ 0 ] );
				run( "1000 NF=1:NF$=\"" + path( "E.TXT" ) + "\":GOSUB 500\n"
					+ "1010 SR$=\"A\":GOSUB 560:SR$=\"B\":GOSUB 560:GOSUB 580\n" );
				assertEquals( c[ 1 ], Files.readString( new File( dir, "E.TXT" ).toPath() ), c[ 0 ] );
			}
		}
		finally {
			// Restoring a null old value removes the setting.
			setting( "data_file.end_of_record", old );
		}
	}


	@Test
	public void readMixedLineEnds() throws Exception
	{
		// CR, LF and CR LF each end one record; the last record has no end, and its é byte must
		// come back as é.
		Files.write( new File( dir, "M.TXT" ).toPath(),
				"A\rB\nC\r\n\u00e9D".getBytes( StandardCharsets.ISO_8859_1 ) );
		String log = run( "1000 NF=0:NF$=\"" + path( "M.TXT" ) + "\":GOSUB 500\n"
			+ "1010 FOR I=1 TO 5:GOSUB 540:PRINT IN;\"[\";IN$;\"]\":NEXT I:END\n" );
		// The fifth read finds no more records, so IN is 1 and IN$ is empty.
		String[] exp = { " 0 [A]", " 0 [B]", " 0 [C]", " 0 [\u00e9D]", " 1 []" };
		for( int i = 0; i < exp.length; i++ ) {
			assertEquals( exp[ i ], screenRow( i ), log );
		}
	}


	@Test
	public void closedOnAbort() throws Exception
	{
		File f = new File( dir, "W.TXT" );
		start( "1000 NF=1:NF$=\"" + f.getAbsolutePath() + "\":GOSUB 500\n"
			+ "1010 SR$=\"X\":GOSUB 560:GOSUB 210\n" );
		// GOSUB 210 waits for a key, so the abort hits while the file is still open.
		waitRead( 0, "" );
		click( "action.prg.abort" );
		assertTrue( waitForEnd( 60000 ) );
		// The written record must be in the file even though the program never called 580.
		assertTrue( Files.readString( f.toPath() ).startsWith( "X" ) );
		assertTrue( f.delete() );
	}
}
