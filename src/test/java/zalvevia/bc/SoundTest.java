/*
 * Times one note program with the speaker box cleared, once with the wait-when-sound-off setting
 * on and once with it off. Both the setting and the box are restored afterwards.
 */
package zalvevia.bc;

import static org.junit.jupiter.api.Assertions.*;
import static zalvevia.TestApp.*;
import static zalvevia.bc.BCRun.*;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Issue 7: sound; the waiting rule with the speaker off. */
public class SoundTest
{
	private static final String PRG =
		"1000 GOSUB 250:SP=60:SV=8:SD=5:FOR I=1 TO 3:GOSUB 400:NEXT I\n";


	@AfterEach
	public void tearDown() throws Exception
	{
		cleanup();
	}


	@Test
	public void waitWhenSoundOff() throws Exception
	{
		JCheckBox cb = field( frame(), "cbAudioEnabled" );
		boolean on = onEdt( () -> cb.isSelected() );
		String old = setting( "wait_duration_when_sound_off", "true" );
		try {
			onEdt( () -> cb.setSelected( false ) );
			long[] waiting = timed( PRG );
			setting( "wait_duration_when_sound_off", "false" );
			long[] notWaiting = timed( PRG );
			// Waiting, three notes of SD=5 must take at least 1500 ms, 500 ms each, and more than
			// three times as long after the start as the run without waiting.
			assertTrue( waiting[ 0 ] >= 1500 && waiting[ 1 ] > 3 * notWaiting[ 1 ],
					waiting[ 1 ] + " " + notWaiting[ 1 ] );
		}
		finally {
			setting( "wait_duration_when_sound_off", old );
			onEdt( () -> cb.setSelected( on ) );
		}
	}
}
