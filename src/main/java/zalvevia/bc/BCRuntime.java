package zalvevia.bc;

import java.io.File;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import zalvevia.Main;
import zalvevia.ui.DebugFld;
import zalvevia.ui.MainFrm;
import zalvevia.ui.VarView;

/**
 * Laufzeitumgebung eines BASICODE-Programms
 */
public class BCRuntime extends Thread
{
  /**
   * Satzendezeichen in DATEI-Dateien
   */
  public enum EOR { CR, CRNL, NL }

  public static final String PROP_END_OF_RECORD               = "data_file.end_of_record";
  public static final String PROP_GOTO950_WITHOUT_CLS          = "goto950_without_cls";
  public static final String PROP_WAIT_DURATION_WHEN_SOUND_OFF = "wait_duration_when_sound_off";
  public static final String PROP_WARN_REDECLARATION           = "warn.redeclaration";
  public static final String PROP_WARN_VAR_NOT_INITIALIZED     = "warn.var_not_initialized";

  public static final boolean DEFAULT_GOTO950_WITHOUT_CLS          = false;
  public static final boolean DEFAULT_WAIT_DURATION_WHEN_SOUND_OFF = false;
  public static final boolean DEFAULT_WARN_REDECLARATION           = true;
  public static final boolean DEFAULT_WARN_VAR_NOT_INITIALIZED     = true;

  /** PRINT-Trenner ',': naechste Ausgabezone */
  public static final Character PRINT_TAB_ITEM    = ',';

  /** PRINT-Trenner ';': direkt anschliessen */
  public static final Character PRINT_CONCAT_ITEM = ';';


  /**
   * TAB(n) in einer PRINT-Anweisung
   */
  private static class PrintTabItem
  {
    private int col;

    private PrintTabItem( int col )
    {
      this.col = col;
    }
  }


  private MainFrm mainFrm;
  private String  prgText;
  private File    prgFile;
  private volatile boolean audioEnabled;


  public BCRuntime(
		MainFrm mainFrm,
		String  prgText,
		File    prgFile,
		boolean audioEnabled )
  {
    this.mainFrm      = mainFrm;
    this.prgText      = prgText;
    this.prgFile      = prgFile;
    this.audioEnabled = audioEnabled;
  }


  /* --- statische Methoden --- */

  public static Object createPrintTabItem( Number col )
  {
    return new PrintTabItem( col.intValue() );
  }


  public static EOR getDefaultEndOfRecord()
  {
    return EOR.CR;
  }


  /**
   * Liefert das eingestellte Satzendezeichen.
   * SettingsDlg speichert es als Escape-Text: \r, \r\n oder \n.
   */
  public static EOR getEndOfRecord()
  {
    EOR    eor   = getDefaultEndOfRecord();
    String value = Main.getProperty( PROP_END_OF_RECORD );
    if( value != null ) {
      switch( value.trim() ) {
        case "\\r":
          eor = EOR.CR;
          break;
        case "\\r\\n":
          eor = EOR.CRNL;
          break;
        case "\\n":
          eor = EOR.NL;
          break;
      }
    }
    return eor;
  }


  public static boolean getWaitDurationWhenSoundOffSetting()
  {
    return Main.getBooleanProperty(
			PROP_WAIT_DURATION_WHEN_SOUND_OFF,
			DEFAULT_WAIT_DURATION_WHEN_SOUND_OFF );
  }


  public static boolean getWarnRedeclarationSetting()
  {
    return Main.getBooleanProperty(
			PROP_WARN_REDECLARATION,
			DEFAULT_WARN_REDECLARATION );
  }


  public static boolean getWarnVarNotInitializedSetting()
  {
    return Main.getBooleanProperty(
			PROP_WARN_VAR_NOT_INITIALIZED,
			DEFAULT_WARN_VAR_NOT_INITIALIZED );
  }


  /* --- Methoden fuer MainFrm --- */

  public void fireAbort()
  {
  }

  public String getProgramText()
  {
    return this.prgText;
  }

  public void setAudioEnabled( boolean state )
  {
    this.audioEnabled = state;
  }

  public void setSpeed( int speed )
  {
  }

  public void settingsChanged()
  {
  }


  /* --- Methoden fuer DebugFld --- */

  public List<BCStackItem> createStackItems()
  {
    return new ArrayList<>();
  }

  public List<VarView> createVarViews()
  {
    return new ArrayList<>();
  }

  public String createNextDataReadValuesView()
  {
    return "";
  }

  public int getCurCharIndex()
  {
    return 0;
  }

  public int getCurLineIndex()
  {
    return 0;
  }

  public void setDebugAction( DebugFld.DebugAction action )
  {
  }

  public void setDebugFld( DebugFld debugFld )
  {
  }


  /* --- Methoden fuer ProgramParser und ExprParser --- */

  public Object callUserFunction(
			String            name,
			ExprParser        exprParser,
			CharacterIterator chIt ) throws ParseException
  {
    return 0;
  }

  public void checkDebugAction(
			int        lineIdx,
			SourceLine line,
			int        charIdx ) throws InterruptedException
  {
  }

  public void checkSpeedBrake() throws InterruptedException
  {
  }

  public void declareDimVar(
			String       name,
			List<Number> indices,
			int          offset ) throws ParseException
  {
  }

  public void declareUserFunction(
			String name,
			String arg,
			String body,
			int    offset ) throws ParseException
  {
  }

  public void doEnd() throws EndException
  {
    throw new EndException();
  }

  public void doFor( ForStackItem item ) throws ParseException
  {
  }

  public void doGosubGoto(
			int            bcLineNum,
			GosubStackItem gosubItem,
			int            offset )
	throws EndException, GotoException, InterruptedException,
		JumpException, ParseException
  {
  }

  public void doInput(
			String       prompt,
			String       var,
			List<Number> indices,
			int          offset )
	throws EndException, InterruptedException, ParseException
  {
  }

  public void doNext(
		String       var,
		List<Number> indices,
		int          offset ) throws JumpException, ParseException
  {
  }

  public void doReturn( int offset ) throws JumpException, ParseException
  {
  }

  public Object getVarValue( String name, int offset ) throws ParseException
  {
    return null;
  }

  public Object getVarValue(
			String       name,
			List<Number> indices,
			int          offset ) throws ParseException
  {
    return null;
  }

  public void print( List<Object> values )
  {
  }

  public void setVarValue(
			String       name,
			List<Number> indices,
			Object       value,
			int          offset ) throws ParseException
  {
  }
}
