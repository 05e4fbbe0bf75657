package zalvevia.bc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import zalvevia.Main;
import zalvevia.etc.IOUtil;
import zalvevia.ui.DebugFld;
import zalvevia.ui.MainFrm;
import zalvevia.ui.VarView;

/**
 * Laufzeitumgebung eines BASICODE-Programms.
 * Der Thread fuehrt das Programm mit dem ProgramParser aus,
 * der fuer jede Wirkung diese Klasse zurueckruft.
 */
public class BCRuntime extends Thread
{
  /**
   * Satzendezeichen in DATEI-Dateien
   */
  public enum EOR { CR, CRNL, NL }

  /**
   * Keys into the property store read through Main; the end-of-record value is stored as escape
   * text and decoded by getEndOfRecord.
   */
  public static final String PROP_END_OF_RECORD               = "data_file.end_of_record";
  public static final String PROP_GOTO950_WITHOUT_CLS          = "goto950_without_cls";
  public static final String PROP_SPEED                        = "speed";
  public static final String PROP_WAIT_DURATION_WHEN_SOUND_OFF = "wait_duration_when_sound_off";
  public static final String PROP_WARN_REDECLARATION           = "warn.redeclaration";
  public static final String PROP_WARN_VAR_NOT_INITIALIZED     = "warn.var_not_initialized";

  /**
   * Fallbacks used when the matching property is absent.
   */
  public static final boolean DEFAULT_GOTO950_WITHOUT_CLS          = false;
  public static final boolean DEFAULT_WAIT_DURATION_WHEN_SOUND_OFF = false;
  public static final boolean DEFAULT_WARN_REDECLARATION           = true;
  public static final boolean DEFAULT_WARN_VAR_NOT_INITIALIZED     = true;

  /** PRINT-Trenner ',': naechste Ausgabezone */
  public static final Character PRINT_TAB_ITEM    = ',';

  /** PRINT-Trenner ';': direkt anschliessen */
  public static final Character PRINT_CONCAT_ITEM = ';';

  /** Breite einer Ausgabezone bei PRINT mit ',' */
  private static final int PRINT_ZONE_WIDTH = 10;

  /** Abtastrate der Toene */
  private static final float SAMPLE_RATE = 22050F;


  /**
   * TAB(n) in einer PRINT-Anweisung
   */
  private static class PrintTabItem
  {
    /**
     * Target column of TAB(n), truncated to int by createPrintTabItem; print() clamps it to the
     * last screen column.
     */
    private int col;

    private PrintTabItem( int col )
    {
      this.col = col;
    }
  }


  /**
   * Mit DIM angelegtes Feld, Grenzen jeweils 0..n
   */
  private static class DimVar
  {
    /**
     * Upper bound of each dimension as written in DIM, so dimension i has dims[i]+1 slots.
     */
    private int[]    dims;
    /**
     * All elements in one row-major array; getIndex maps an index list to a position here.
     */
    private Object[] values;

    private DimVar( String name, int[] dims )
    {
      this.dims = dims;
      // The element count is the product of (d+1) over all bounds, e.g. DIM A(2,3) gives 3*4 = 12
      // slots.
      int len = 1;
      for( int d : dims ) {
        // ArithmeticException, wenn das Feld zu gross ist
        len = Math.multiplyExact( len, Math.addExact( d, 1 ) );
      }
      this.values = new Object[ len ];
      // Every element starts at the type default that ExprParser gives for the name, the same
      // value getValue falls back to for an unset plain variable.
      Arrays.fill( this.values, ExprParser.getDefaultVarValue( name ) );
    }
  }


  /**
   * Mit DEF FN definierte Funktion
   */
  private static class UserFunction
  {
    /**
     * Parameter name, upper-cased by declareUserFunction, or null for a function without a
     * parameter.
     */
    private String arg;
    /**
     * Expression text, parsed anew on every call by callUserFunction.
     */
    private String body;

    private UserFunction( String arg, String body )
    {
      this.arg  = arg;
      this.body = body;
    }
  }


  private MainFrm       mainFrm;
  private BCScreen      bcScreen;
  private ProgramParser parser;
  /**
   * Whole program source, given to the parser once in run().
   */
  private String        prgText;
  /**
   * Used only to resolve relative data file names; may be null.
   */
  private File          prgFile;
  private Random        random;
  /**
   * Foreground colour set by the last resetScreen; GOSUB 150 and drawing with CN = 0 use it.
   */
  private int           fgColorNum;

  /**
   * These fields are written by the UI thread through fireAbort, the setters and settingsChanged,
   * and read by the program thread, hence volatile.
   */
  private volatile boolean audioEnabled;
  private volatile boolean aborted;
  private volatile int     speed;
  private volatile boolean goto950WithoutCLS;
  private volatile boolean waitDurationWhenSoundOff;
  private volatile boolean warnRedeclaration;
  private volatile boolean warnVarNotInitialized;
  private volatile EOR     endOfRecord;

  /**
   * Plain variables, including the system variables of the standard routines; this map is also the
   * lock for dimVars and userFunctions.
   */
  private Map<String, Object>       vars;
  private Map<String, DimVar>       dimVars;
  private Map<String, UserFunction> userFunctions;
  /**
   * GOSUB and FOR entries, oldest first; only doFor and doGosubGoto push, so every element is a
   * ForStackItem or a GosubStackItem.
   */
  private List<BCStackItem>         stack;
  /**
   * Number of GosubStackItems currently on the stack, the measure used by STEP_OVER and STEP_UP.
   */
  private int                       gosubDepth;

  /**
   * Printer output gathered across GOSUB 350 and 360; created on first use and registered with the
   * main frame.
   */
  private StringBuffer              printDoc;
  /**
   * Open data files keyed by NF: even keys hold input streams, odd keys output streams.
   */
  private Map<Integer, Closeable>   channels;
  /**
   * Opened lazily by getSoundLine; volatile so fireAbort on another thread can close it to cut a
   * tone short.
   */
  private volatile SourceDataLine   soundLine;

  // Debugger
  private final Object         debugLock = new Object();
  /**
   * Attached debugger or null; while null, checkDebugAction never pauses.
   */
  private volatile DebugFld    debugFld;
  private DebugFld.DebugAction debugAction;
  /**
   * True while the program thread waits in checkDebugAction; clearing it under debugLock resumes
   * the thread.
   */
  private boolean              debugPaused;
  /**
   * Set when the debugger starts the thread, so the first instruction does not pause again at
   * once.
   */
  private boolean              debugSkipCheck;
  /**
   * gosubDepth at the last pause, the reference for STEP_OVER and STEP_UP.
   */
  private int                  debugStepDepth;
  /**
   * Position of the instruction about to run, read by the debugger UI.
   */
  private volatile int         curLineIdx;
  private volatile int         curCharIdx;
  /**
   * Line of the previous instruction, so a breakpoint fires on entering a line; -1 makes the first
   * instruction count as an entry.
   */
  private int                  lastLineIdx;


  /**
   * Konstruktor
   * @param mainFrm      Hauptfenster
   * @param prgText      Programmtext
   * @param prgFile      Programmdatei oder <code>null</code>
   * @param audioEnabled Tonausgabe eingeschaltet?
   */
  public BCRuntime(
		MainFrm mainFrm,
		String  prgText,
		File    prgFile,
		boolean audioEnabled )
  {
    this.mainFrm       = mainFrm;
    // The screen is fetched once from the frame; all output goes to it.
    this.bcScreen      = mainFrm.getBCScreen();
    this.prgText       = prgText;
    this.prgFile       = prgFile;
    this.audioEnabled  = audioEnabled;
    this.aborted       = false;
    this.random        = new Random();
    // The parser receives this runtime and calls back into it for every effect.
    this.parser        = new ProgramParser( mainFrm, this );
    this.vars          = new HashMap<>();
    this.dimVars       = new HashMap<>();
    this.userFunctions = new HashMap<>();
    this.stack         = new ArrayList<>();
    this.gosubDepth    = 0;
    this.printDoc      = null;
    this.channels      = new HashMap<>();
    this.soundLine     = null;
    this.debugFld      = null;
    this.debugAction   = null;
    this.debugPaused   = false;
    this.debugSkipCheck = false;
    this.debugStepDepth = 0;
    this.curLineIdx    = 0;
    this.curCharIdx    = 0;
    this.lastLineIdx   = -1;
    // Gespeicherte Geschwindigkeit: 0 = Max, 1..9
    setSpeed( Main.getIntProperty( PROP_SPEED, 0 ) );
    // Loads the remaining settings into the volatile fields.
    settingsChanged();
  }


  /* --- statische Methoden --- */

  public static Object createPrintTabItem( Number col )
  {
    // Truncates towards zero for a fractional column, so TAB(5.7) targets column 5.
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
    // Starts from CR and keeps it for a missing property or any text other than the three escapes;
    // blanks around the value are trimmed first.
    EOR    eor   = getDefaultEndOfRecord();
    String value = Main.getProperty( PROP_END_OF_RECORD );
    if( value != null ) {
      switch( value.trim() ) {
        // The cases compare against backslash escapes as literal text, so the property holds a
        // backslash and an r, not a carriage return.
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
    // Read from the properties on each call; settingsChanged copies the result into a field.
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


  /* --- Thread --- */

  @Override
  public void run()
  {
    // Assumes a normal end; the checks and handlers below overwrite the message key.
    String msgKey = "bc.program_finished";
    String detail = null;
    try {
      // Starts in text mode with the configured colours, the same reset GOSUB 20 does.
      resetScreen( BCScreen.getFgColorNumSetting(), BCScreen.getBgColorNumSetting(), false );
      // a key pressed before this run does not count for GOSUB 200
      this.bcScreen.setCurKeyChar( 0 );
      // Enables the break key; GOSUB 280 may switch it off later, and the finally block turns it
      // on again.
      this.mainFrm.setBCBreakKeyEnabled( true );
      // fireAbort may start a never-run thread only so it can end, so parsing is skipped when
      // already aborted.
      if( !this.aborted ) {
        this.parser.parse( this.prgText );
      }
      // An abort takes precedence over an error stop reported by the parser.
      if( this.aborted ) {
        msgKey = "bc.program_aborted";
      } else if( this.parser.hasBeenAborted() ) {
        msgKey = "bc.program_stopped_on_error";
      }
    }
    catch( InterruptedException ex ) {
      // checkAbort throws InterruptedException, so an abort normally ends here.
      msgKey = "bc.program_aborted";
    }
    catch( RuntimeException | StackOverflowError | OutOfMemoryError ex ) {
      // Runtime failures, such as the ArithmeticException from an oversized DIM, end the program
      // with the exception text appended to the message.
      msgKey = "bc.program_stopped_on_error";
      detail = ex.toString();
    }
    finally {
      // Runs on every exit path, closing data files and the sound line before the frame is told
      // the program has finished.
      closeAllChannels();
      closeSoundLine();
      this.mainFrm.setBCBreakKeyEnabled( true );
      this.bcScreen.setDisabled();
      String msg = Main.getText( msgKey );
      if( detail != null ) {
        msg += ": " + detail;
      }
      this.mainFrm.bcThreadFinished( msg );
    }
  }


  /* --- Methoden fuer MainFrm --- */

  /**
   * Bricht das Programm sofort ab, auch waehrend es auf eine Taste wartet,
   * schlaeft, einen Ton spielt oder im Debugger angehalten ist.
   */
  public void fireAbort()
  {
    // Set first so that every later checkAbort on the program thread throws.
    this.aborted = true;
    this.parser.fireAbort();
    // Schliessen beendet einen laufenden Ton sofort.
    SourceDataLine line = this.soundLine;
    if( line != null ) {
      line.close();
    }
    // Releases a debugger pause; the woken thread runs checkAbort and leaves.
    synchronized( this.debugLock ) {
      this.debugPaused = false;
      this.debugLock.notifyAll();
    }
    // A thread still in state NEW would never reach the finally block in run(), so it is started
    // to report the abort, and run() then skips parsing.
    if( getState() == Thread.State.NEW ) {
      // nie gestartetes Programm (Debugger) endet sofort
      start();
    } else {
      // Interrupts Thread.sleep and Object.wait calls on the program thread.
      interrupt();
    }
  }


  public String getProgramText()
  {
    return this.prgText;
  }


  public void setAudioEnabled( boolean state )
  {
    this.audioEnabled = state;
  }


  /**
   * @param speed 0 = Max, 1 (langsam) bis 9
   */
  public void setSpeed( int speed )
  {
    // Any value outside 1..9 means full speed, e.g. 12 or -1 both become 0.
    this.speed = ((speed >= 1) && (speed <= 9)) ? speed : 0;
  }


  public void settingsChanged()
  {
    this.goto950WithoutCLS = Main.getBooleanProperty(
					PROP_GOTO950_WITHOUT_CLS,
					DEFAULT_GOTO950_WITHOUT_CLS );
    this.waitDurationWhenSoundOff = getWaitDurationWhenSoundOffSetting();
    this.warnRedeclaration        = getWarnRedeclarationSetting();
    this.warnVarNotInitialized    = getWarnVarNotInitializedSetting();
    this.endOfRecord              = getEndOfRecord();
  }


  /* --- Methoden fuer DebugFld --- */

  /**
   * Liefert den GOSUB/FOR-Stack, das unterste Element zuerst.
   */
  public List<BCStackItem> createStackItems()
  {
    // Copied under the stack lock, so the debugger can iterate while the program thread pushes and
    // pops.
    synchronized( this.stack ) {
      return new ArrayList<>( this.stack );
    }
  }


  /**
   * Liefert die Variablen, Felder und Funktionen sortiert nach Namen.
   */
  public List<VarView> createVarViews()
  {
    List<VarView> views = new ArrayList<>();
    // One lock covers all three maps because they share the vars lock.
    synchronized( this.vars ) {
      for( Map.Entry<String, Object> e : this.vars.entrySet() ) {
        views.add( new VarView( e.getKey(), e.getValue() ) );
      }
      for( Map.Entry<String, DimVar> e : this.dimVars.entrySet() ) {
        DimVar        dimVar = e.getValue();
        // The label shows the declared upper bounds, e.g. A(2,3).
        StringBuilder decl   = new StringBuilder( e.getKey() );
        decl.append( '(' );
        for( int i = 0; i < dimVar.dims.length; i++ ) {
          if( i > 0 ) {
            decl.append( ',' );
          }
          decl.append( dimVar.dims[ i ] );
        }
        decl.append( ')' );
        StringBuilder value = new StringBuilder();
        for( Object o : dimVar.values ) {
          if( value.length() > 0 ) {
            value.append( ", " );
          }
          // Stops once the text passes 100 characters, so a large array shows only its leading
          // elements in storage order.
          if( value.length() > 100 ) {
            break;
          }
          // Strings are quoted; numbers use the PRINT format with its padding blanks trimmed.
          value.append( o instanceof String ? "\"" + o + "\"" : formatNumber( o ).trim() );
        }
        views.add( new VarView( decl.toString(), value.toString() ) );
      }
      for( Map.Entry<String, UserFunction> e : this.userFunctions.entrySet() ) {
        UserFunction f = e.getValue();
        // Functions are labelled FN plus their name, with the parameter in parentheses when there
        // is one.
        views.add( new VarView(
			"FN" + e.getKey() + (f.arg != null ? "(" + f.arg + ")" : ""),
			f.body ) );
      }
    }
    // Sorting uses VarView's natural ordering.
    Collections.sort( views );
    return views;
  }


  public String createNextDataReadValuesView()
  {
    return this.parser.createNextDataReadValuesView();
  }


  public int getCurCharIndex()
  {
    return this.curCharIdx;
  }


  public int getCurLineIndex()
  {
    return this.curLineIdx;
  }


  /**
   * Setzt die Debug-Aktion. Alles ausser STOP setzt ein angehaltenes
   * Programm fort bzw. startet ein noch nicht gestartetes.
   */
  public void setDebugAction( DebugFld.DebugAction action )
  {
    // start() is called outside the lock, after the state has been set inside it.
    boolean doStart = false;
    synchronized( this.debugLock ) {
      this.debugAction = action;
      // STOP only changes the action; the running thread pauses at its next checkDebugAction.
      if( action != DebugFld.DebugAction.STOP ) {
        this.debugPaused = false;
        this.debugLock.notifyAll();
        if( getState() == Thread.State.NEW ) {
          // Das Programm steht gedanklich vor der ersten Anweisung.
          this.debugSkipCheck = true;
          doStart             = true;
        }
      }
    }
    if( doStart ) {
      // the program leaves its pause before the first instruction
      this.mainFrm.fireDebugStatusChanged( false );
      start();
    }
  }


  /**
   * Haengt den Debugger an bzw. ab (<code>null</code>).
   */
  public void setDebugFld( DebugFld debugFld )
  {
    synchronized( this.debugLock ) {
      this.debugFld = debugFld;
      if( debugFld != null ) {
        // Attaching without a prior action runs freely until a breakpoint.
        if( this.debugAction == null ) {
          this.debugAction = DebugFld.DebugAction.RUN;
        }
      } else {
        // Detaching clears the action and resumes a paused program, so a later attach starts again
        // with RUN.
        this.debugAction = null;
        this.debugPaused = false;
        this.debugLock.notifyAll();
      }
    }
  }


  /* --- Methoden fuer ProgramParser und ExprParser --- */

  public Object callUserFunction(
			String            name,
			ExprParser        exprParser,
			CharacterIterator chIt ) throws ParseException
  {
    // The function map shares the vars lock with the debugger's reads.
    UserFunction f = null;
    synchronized( this.vars ) {
      f = this.userFunctions.get( name );
    }
    if( f == null ) {
      throw new ParseException(
		ProgramParser.createMsg( "bc.function_not_declared", name ),
		chIt.getIndex() );
    }
    Number argValue = null;
    // A parameterless function may be called without parentheses; an argument given to it is
    // evaluated and then ignored.
    if( this.parser.checkAndParseToken( chIt, "(" ) ) {
      argValue = exprParser.parseNumericExpr( chIt );
      ExprParser.parseRightParenthesis( chIt );
    }
    // A function declared with a parameter needs an argument, so a bare FNA is rejected for it.
    if( (f.arg != null) && (argValue == null) ) {
      throw new ParseException(
		ProgramParser.createMsg( "bc.token_expected", '(' ),
		chIt.getIndex() );
    }
    Object result = null;
    Object saved  = null;
    if( f.arg != null ) {
      synchronized( this.vars ) {
        // Binds the parameter as a plain variable and keeps any outer value, e.g. with X = 5
        // outside, FNA(2) evaluates with X = 2 and X is 5 again afterwards.
        saved = this.vars.put( f.arg, argValue );
      }
    }
    try {
      // A fresh ExprParser evaluates the body as a numeric expression, so the body may itself call
      // other functions.
      result = new ExprParser( this.parser, this ).parseNumericExpr(
				new StringCharacterIterator( f.body ) );
    }
    catch( ParseException ex ) {
      // Position im Funktionsrumpf passt nicht zur Zeile
      throw new ParseException( ex.getMessage(), chIt.getIndex() );
    }
    finally {
      if( f.arg != null ) {
        synchronized( this.vars ) {
          // A variable that did not exist before the call is removed rather than left holding the
          // argument.
          if( saved != null ) {
            this.vars.put( f.arg, saved );
          } else {
            this.vars.remove( f.arg );
          }
        }
      }
    }
    return result;
  }


  /**
   * Wird vor jeder Anweisung aufgerufen und haelt das Programm
   * im Debugger an, wenn die Debug-Aktion es verlangt.
   */
  public void checkDebugAction(
			int        lineIdx,
			SourceLine line,
			int        charIdx ) throws InterruptedException
  {
    // Every instruction passes here, so an abort is noticed even in a tight loop.
    checkAbort();
    // Published before any pause, so the debugger shows the instruction about to run.
    this.curLineIdx = lineIdx;
    this.curCharIdx = charIdx;
    // The volatile test skips the lock when no debugger is attached; the field is read again under
    // the lock because it may be detached meanwhile.
    if( this.debugFld != null ) {
      synchronized( this.debugLock ) {
        DebugFld fld   = this.debugFld;
        boolean  pause = false;
        // Consumes the one-time skip set when the debugger started the thread.
        if( this.debugSkipCheck ) {
          this.debugSkipCheck = false;
        } else if( (fld != null) && (this.debugAction != null) ) {
          switch( this.debugAction ) {
            // STOP and STEP_INTO pause at the very next instruction.
            case STOP:
            case STEP_INTO:
              pause = true;
              break;
            case STEP_OVER:
              // STEP_OVER lets deeper subroutine calls run, e.g. with debugStepDepth 1
              // instructions at depth 2 continue and the next one at depth 1 or 0 pauses.
              pause = (this.gosubDepth <= this.debugStepDepth);
              break;
            case STEP_UP:
              // STEP_UP waits until the current subroutine has returned, e.g. a pause at depth 2
              // is followed by the next pause at depth 1.
              pause = (this.gosubDepth < this.debugStepDepth);
              break;
            case RUN:
              // Haltepunkt beim Betreten der Zeile
              pause = ((lineIdx != this.lastLineIdx)
			|| (charIdx <= line.getFirstInstructionIndex()))
		      && fld.isBreakpoint( lineIdx );
              break;
          }
        }
        if( pause ) {
          this.debugPaused = true;
          this.mainFrm.fireDebugStatusChanged( true );
          fld.fireDebugPaused( lineIdx, charIdx );
          // Loops against spurious wakeups; only setDebugAction, setDebugFld(null) and fireAbort
          // clear the flag.
          while( this.debugPaused ) {
            // wait() releases debugLock, so the UI thread can set the next action.
            this.debugLock.wait();
            // fireAbort clears the flag and sets aborted, so an abort during a pause throws here
            // instead of resuming.
            checkAbort();
          }
          // The depth at resume becomes the reference for the next STEP_OVER or STEP_UP.
          this.debugStepDepth = this.gosubDepth;
          this.mainFrm.fireDebugStatusChanged( false );
        }
      }
    }
    // Recorded even without a debugger, so one attached later sees the correct previous line.
    this.lastLineIdx = lineIdx;
  }


  /**
   * Bremst jede Anweisung entsprechend der eingestellten Geschwindigkeit.
   */
  public void checkSpeedBrake() throws InterruptedException
  {
    checkAbort();
    int speed = this.speed;
    if( speed > 0 ) {
      // Geschwindigkeit 1: 162 ms je Anweisung, 9: 2 ms
      Thread.sleep( 2 * (10 - speed) * (10 - speed) );
    }
  }


  public void declareDimVar(
			String       name,
			List<Number> indices,
			int          offset ) throws ParseException
  {
    int[] dims = new int[ indices.size() ];
    for( int i = 0; i < dims.length; i++ ) {
      // Bounds are truncated to int, and a negative bound such as DIM A(-1) is rejected.
      dims[ i ] = indices.get( i ).intValue();
      if( dims[ i ] < 0 ) {
        throw new ParseException(
		ProgramParser.createMsg( "bc.illegal_arg_value", dims[ i ] ),
		offset );
      }
    }
    synchronized( this.vars ) {
      // A redeclaration replaces the array with fresh default values; the warning is only a
      // notice.
      if( this.dimVars.containsKey( name ) && this.warnRedeclaration ) {
        this.parser.putWarning(
		ProgramParser.createMsg( "bc.redeclaration", name ), offset );
      }
      // The DimVar constructor throws ArithmeticException when the size exceeds the int range,
      // which run() reports as an error stop.
      this.dimVars.put( name, new DimVar( name, dims ) );
    }
  }


  public void declareUserFunction(
			String name,
			String arg,
			String body,
			int    offset ) throws ParseException
  {
    synchronized( this.vars ) {
      if( this.userFunctions.containsKey( name ) && this.warnRedeclaration ) {
        this.parser.putWarning(
		ProgramParser.createMsg( "bc.redeclaration", "FN" + name ),
		offset );
      }
      // The parameter name is stored upper-cased; redefining a function replaces its earlier body.
      this.userFunctions.put(
		name,
		new UserFunction( arg != null ? arg.toUpperCase() : null, body ) );
    }
  }


  public void doEnd() throws EndException
  {
    // END unwinds to the parser as an exception.
    throw new EndException();
  }


  /**
   * Legt die Schleife auf den Stack. Eine offene Schleife mit derselben
   * Variable wird samt allem darueber entfernt. Die Schleife wird
   * erst bei NEXT geprueft und daher mindestens einmal durchlaufen.
   */
  public void doFor( ForStackItem item ) throws ParseException
  {
    synchronized( this.stack ) {
      // Searches downwards and stops at the nearest GOSUB entry, so loops of a calling routine are
      // never touched.
      for( int i = this.stack.size() - 1; i >= 0; --i ) {
        BCStackItem o = this.stack.get( i );
        if( o instanceof GosubStackItem ) {
          break;
        }
        // Every element that is not a GOSUB entry is a ForStackItem, so this cast holds.
        if( isSameVar( (ForStackItem) o, item.getVarName(), item.getIndices() ) ) {
          while( this.stack.size() > i ) {
            this.stack.remove( this.stack.size() - 1 );
          }
          break;
        }
      }
      // Pushed in every case; the limit is first compared in doNext, after the body has run.
      this.stack.add( item );
    }
  }


  public void doGosubGoto(
			int            bcLineNum,
			GosubStackItem gosubItem,
			int            offset )
	throws EndException, GotoException, InterruptedException,
		JumpException, ParseException
  {
    // Targets below 1000 are the standard routines, run directly here.
    if( bcLineNum < 1000 ) {
      doSystemLine( bcLineNum, offset );
      if( gosubItem == null ) {
        // GOTO zu einer Standardroutine: deren RETURN kehrt
        // zum letzten GOSUB zurueck.
        doReturn( offset );
      }
    } else {
      // A GOSUB to a program line pushes its return entry and raises the depth before the jump; a
      // GOTO pushes nothing.
      if( gosubItem != null ) {
        synchronized( this.stack ) {
          this.stack.add( gosubItem );
          this.gosubDepth++;
        }
      }
      // The jump itself is carried out by whoever catches this exception.
      throw new GotoException( bcLineNum, offset );
    }
  }


  public void doInput(
			String       prompt,
			String       var,
			List<Number> indices,
			int          offset )
	throws EndException, InterruptedException, ParseException
  {
    if( prompt != null ) {
      this.bcScreen.print( prompt );
    }
    this.bcScreen.print( "? " );
    Object value = null;
    // Repeats until the text fits the variable's type; a string variable accepts any line,
    // including an empty one.
    while( value == null ) {
      String text = this.bcScreen.readLineFromKeyboard( this.debugFld );
      // Checked after each line, so an abort during the wait does not assign a value.
      checkAbort();
      if( var.endsWith( "$" ) ) {
        value = text;
      } else {
        CharacterIterator chIt = new StringCharacterIterator( text );
        // The whole line must be one number followed only by blanks, e.g. 12 is accepted while 12
        // AB or X prints the retry message and asks again.
        value = ExprParser.readNumber( chIt, true, true );
        if( (value == null)
	    || (ProgramParser.skipBlanks( chIt ) != CharacterIterator.DONE) )
        {
          value = null;
          this.bcScreen.print( Main.getText( "bc.input_redo" ) );
          this.bcScreen.println();
          this.bcScreen.print( "? " );
        }
      }
    }
    // setVarValue repeats the type check and handles array elements.
    setVarValue( var, indices, value, offset );
  }


  public void doNext(
		String       var,
		List<Number> indices,
		int          offset ) throws JumpException, ParseException
  {
    ForStackItem item = null;
    synchronized( this.stack ) {
      // Searches only down to the nearest GOSUB entry, so NEXT cannot close a loop opened by a
      // calling routine.
      for( int i = this.stack.size() - 1; i >= 0; --i ) {
        BCStackItem o = this.stack.get( i );
        if( o instanceof GosubStackItem ) {
          break;
        }
        ForStackItem f = (ForStackItem) o;
        // A bare NEXT takes the innermost loop; a named NEXT takes the innermost loop of that
        // variable and discards the loops above it.
        if( (var == null) || isSameVar( f, var, indices ) ) {
          // innere Schleifen sind damit beendet
          while( this.stack.size() > (i + 1) ) {
            this.stack.remove( this.stack.size() - 1 );
          }
          item = f;
          break;
        }
      }
    }
    // No matching loop above the last GOSUB gives the NEXT-without-FOR error.
    if( item == null ) {
      throw new ParseException( Main.getText( "bc.next_without_for" ), offset );
    }
    // Reads the counter without the uninitialised-variable warning.
    Number value = (Number) getValue( item.getVarName(), item.getIndices(), offset, false );
    Number step  = item.getStep();
    Number top   = item.getTop();
    // An int counter plus an int step is summed in long, and a result outside the int range
    // becomes a double, e.g. Integer.MAX_VALUE plus 1 gives 2147483648.0.
    if( (value instanceof Integer) && (step instanceof Integer) ) {
      long v = (long) value.intValue() + step.intValue();
      value  = ((v >= Integer.MIN_VALUE) && (v <= Integer.MAX_VALUE)) ?
					(Number) (int) v : (Number) (double) v;
    } else {
      // Any double operand makes the counter a double.
      value = value.doubleValue() + step.doubleValue();
    }
    setVarValue( item.getVarName(), item.getIndices(), value, offset );
    boolean done = (step.doubleValue() >= 0) ?
				(value.doubleValue() > top.doubleValue())
				: (value.doubleValue() < top.doubleValue());
    if( done ) {
      synchronized( this.stack ) {
        // The finished loop is removed, and the counter keeps its value one step beyond the limit.
        this.stack.remove( item );
      }
    } else {
      // Jumps back to the position stored in the loop item.
      throw new JumpException( item.getLineIndex(), item.getCharIndex() );
    }
  }


  /**
   * Kehrt zum letzten GOSUB zurueck. Offene FOR-Schleifen
   * der Unterroutine werden dabei verworfen.
   */
  public void doReturn( int offset ) throws JumpException, ParseException
  {
    GosubStackItem item = null;
    synchronized( this.stack ) {
      // Pops from the top; if no GOSUB entry is found, the whole stack is emptied before the error
      // is thrown.
      while( !this.stack.isEmpty() && (item == null) ) {
        BCStackItem o = this.stack.remove( this.stack.size() - 1 );
        if( o instanceof GosubStackItem ) {
          item = (GosubStackItem) o;
          this.gosubDepth--;
        }
      }
    }
    if( item == null ) {
      throw new ParseException(
		Main.getText( "bc.return_without_gosub" ), offset );
    }
    // Continues at the position recorded when the GOSUB was made.
    throw new JumpException( item.getLineIndex(), item.getCharIndex() );
  }


  public Object getVarValue( String name, int offset ) throws ParseException
  {
    // warn = true: an unset variable reads as its type default, with a warning if that setting is
    // on.
    return getValue( name, null, offset, true );
  }


  public Object getVarValue(
			String       name,
			List<Number> indices,
			int          offset ) throws ParseException
  {
    return getValue( name, indices, offset, true );
  }


  /**
   * Gibt die Elemente einer PRINT-Anweisung auf dem Bildschirm aus.
   */
  public void print( List<Object> values )
  {
    // A trailing ',' or ';' suppresses the final newline; any other last item leaves it on.
    boolean newLine = true;
    for( Object o : values ) {
      if( o == PRINT_TAB_ITEM ) {
        int col = this.bcScreen.getCursorCol();
        // Advances to the next multiple of 10, e.g. from column 13 by 7 blanks to 20, and from
        // column 20 by a full 10 blanks.
        int n   = PRINT_ZONE_WIDTH - (col % PRINT_ZONE_WIDTH);
        // If the next zone would start at or past the line width, a newline is printed instead.
        if( (col + n) >= this.bcScreen.getCharCols() ) {
          this.bcScreen.println();
        } else {
          this.bcScreen.print( " ".repeat( n ) );
        }
        newLine = false;
      } else if( o == PRINT_CONCAT_ITEM ) {
        newLine = false;
      } else if( o instanceof PrintTabItem ) {
        // TAB clamps to the last column and never moves left; when the cursor is already past it,
        // nothing is printed.
        int col = Math.min( ((PrintTabItem) o).col, this.bcScreen.getCharCols() - 1 );
        int cur = this.bcScreen.getCursorCol();
        if( col > cur ) {
          this.bcScreen.print( " ".repeat( col - cur ) );
        }
        newLine = true;
      } else {
        // Numbers use the BASIC format with sign position and trailing blank.
        this.bcScreen.print(
		o instanceof Number ? formatNumber( o ) : o.toString() );
        newLine = true;
      }
    }
    if( newLine ) {
      this.bcScreen.println();
    }
  }


  public void setVarValue(
			String       name,
			List<Number> indices,
			Object       value,
			int          offset ) throws ParseException
  {
    // Names ending in $ take only strings and all others only non-strings, so A$ = 5 or A = "X"
    // fails.
    if( name.endsWith( "$" ) != (value instanceof String) ) {
      throw new ParseException( Main.getText( "bc.type_mismatch" ), offset );
    }
    synchronized( this.vars ) {
      if( indices != null ) {
        // An element write needs a prior DIM, and getIndex checks each index against its bound.
        DimVar dimVar = getDimVar( name, offset );
        dimVar.values[ getIndex( dimVar, indices, offset ) ] = value;
      } else {
        this.vars.put( name, value );
      }
    }
  }


  /* --- private Methoden --- */

  private void checkAbort() throws InterruptedException
  {
    // Thrown as InterruptedException so it takes the same path as a real interrupt up to run().
    if( this.aborted ) {
      throw new InterruptedException();
    }
  }


  /**
   * Fuehrt eine BASICODE-Standardroutine aus.
   */
  private void doSystemLine( int bcLineNum, int offset )
	throws EndException, GotoException, InterruptedException,
		ParseException
  {
    // Each case reads its inputs from and writes its results to plain variables such as HO, VE,
    // SR$, IN and IN$.
    switch( bcLineNum ) {
      case 20:
        resetScreen( BCScreen.getFgColorNumSetting(), BCScreen.getBgColorNumSetting(), false );
        this.mainFrm.setBCBreakKeyEnabled( true );
        throw new GotoException( 1010, offset );

      case 100:
        // Clears in text mode with colours from array CC when it is declared, else with the
        // configured ones.
        resetScreen( getFgColorNum(), getBgColorNum(), false );
        break;

      case 110:
        // Row from VE and column from HO, both truncated to int.
        this.bcScreen.setCursorPos( getInt( "VE" ), getInt( "HO" ) );
        break;

      case 120:
        setSysVar( "HO", this.bcScreen.getCursorCol() );
        setSysVar( "VE", this.bcScreen.getCursorRow() );
        break;

      case 150:
        // SR$ padded with three blanks on each side, drawn in the current foreground colour.
        this.bcScreen.print(
		"   " + getString( "SR$" ) + "   ",
		this.fgColorNum,
		this.bcScreen.getBgColorNum() );
        break;

      case 200:
        setKeyVarsNoWait();
        break;

      case 210:
        setKeyVars( this.bcScreen.readCharFromKeyboard( this.debugFld, 0 ) );
        break;

      case 220:
        // The character at row VE, column HO goes into IN.
        setSysVar( "IN", this.bcScreen.getCharAt( getInt( "VE" ), getInt( "HO" ) ) );
        break;

      case 250:
        // A fixed 880 Hz tone of 200 ms at volume 10.
        playTone( 880.0, 200, 10 );
        break;

      case 260:
        // RV lies in the range [0, 1).
        setSysVar( "RV", this.random.nextDouble() );
        break;

      case 270:
        // FR gets the free heap bytes of the runtime, capped at Integer.MAX_VALUE.
        setSysVar(
		"FR",
		(int) Math.min( Runtime.getRuntime().freeMemory(), Integer.MAX_VALUE ) );
        break;

      case 280:
        // FR = 0 enables the break key; any other value disables it.
        this.mainFrm.setBCBreakKeyEnabled( getInt( "FR" ) == 0 );
        break;

      case 300:
        // SR$ gets SR in PRINT format without the outer blanks, e.g. SR = 3 gives "3" and SR =
        // -1.5 gives "-1.5".
        setSysVar( "SR$", formatNumber( getNumber( "SR" ) ).trim() );
        break;

      case 310:
        // CT is the width and CN the number of decimals, e.g. SR = 3.14159, CT = 7, CN = 2 gives "
        // 3.14".
        setSysVar( "SR$", formatNumber( getNumber( "SR" ), getInt( "CT" ), getInt( "CN" ) ) );
        break;

      case 330:
        setSysVar( "SR$", getString( "SR$" ).toUpperCase() );
        break;

      case 350:
        printToPrinter( getString( "SR$" ) );
        break;

      case 360:
        printToPrinter( "\n" );
        break;

      case 400:
        {
          int sp = getInt( "SP" );
          // SP counts semitones with 69 at 440 Hz, e.g. SP = 81 gives 880 Hz; SD times 100 is the
          // duration in ms and SV the volume.
          playTone(
		440.0 * Math.pow( 2.0, (sp - 69) / 12.0 ),
		getInt( "SD" ) * 100,
		getInt( "SV" ) );
        }
        break;

      case 450:
        {
          int sd = getInt( "SD" );
          // SD > 0 passes SD*100 as the wait limit, e.g. SD = 5 gives 500; otherwise the key is
          // read without waiting.
          if( sd > 0 ) {
            setKeyVars( this.bcScreen.readCharFromKeyboard( this.debugFld, sd * 100L ) );
          } else {
            setKeyVarsNoWait();
          }
        }
        break;

      case 500:
        openDataFile();
        break;

      case 540:
        readDataRecord();
        break;

      case 560:
        writeDataRecord();
        break;

      case 580:
        // Closes and forgets channel NF; IN is set to 0 whether or not a channel was open.
        IOUtil.closeSilently( this.channels.remove( getInt( "NF" ) ) );
        setSysVar( "IN", 0 );
        break;

      case 600:
        resetScreen( getFgColorNum(), getBgColorNum(), true );
        break;

      case 620:
        // Coordinates HO and VE are passed as doubles, in the colour chosen by CN.
        this.bcScreen.setPixel( getDouble( "HO" ), getDouble( "VE" ), getDrawColorNum() );
        break;

      case 630:
        this.bcScreen.drawLineTo( getDouble( "HO" ), getDouble( "VE" ), getDrawColorNum() );
        break;

      case 650:
        this.bcScreen.drawText(
		getDouble( "HO" ),
		getDouble( "VE" ),
		getDrawColorNum(),
		getString( "SR$" ) );
        break;

      case 950:
        // Clears the screen unless the setting keeps it, then ends the program.
        if( !this.goto950WithoutCLS ) {
          this.bcScreen.clear();
        }
        throw new EndException();

      default:
        // Any other number below 1000 is an error.
        throw new ParseException(
		ProgramParser.createMsg( "bc.unknown_system_line_num", bcLineNum ),
		offset );
    }
  }


  /* --- Variablen --- */

  private DimVar getDimVar( String name, int offset ) throws ParseException
  {
    DimVar dimVar = this.dimVars.get( name );
    if( dimVar == null ) {
      throw new ParseException(
		ProgramParser.createMsg( "bc.array_not_declared", name ), offset );
    }
    return dimVar;
  }


  private static int getIndex(
			DimVar       dimVar,
			List<Number> indices,
			int          offset ) throws ParseException
  {
    // The number of indices must match the number of dimensions.
    if( indices.size() != dimVar.dims.length ) {
      throw new ParseException( Main.getText( "bc.index_out_of_range" ), offset );
    }
    int idx = 0;
    for( int i = 0; i < dimVar.dims.length; i++ ) {
      int v = indices.get( i ).intValue();
      if( (v < 0) || (v > dimVar.dims[ i ]) ) {
        throw new ParseException( Main.getText( "bc.index_out_of_range" ), offset );
      }
      // Row-major position, e.g. for DIM A(2,3) the index (1,2) gives 0*3+1 = 1, then 1*4+2 = 6.
      idx = (idx * (dimVar.dims[ i ] + 1)) + v;
    }
    return idx;
  }


  private Object getValue(
			String       name,
			List<Number> indices,
			int          offset,
			boolean      warn ) throws ParseException
  {
    Object value = null;
    synchronized( this.vars ) {
      if( indices != null ) {
        DimVar dimVar = getDimVar( name, offset );
        value = dimVar.values[ getIndex( dimVar, indices, offset ) ];
      } else {
        value = this.vars.get( name );
      }
    }
    // A null value means never assigned; the type default is returned, with a warning only when
    // both the caller and the setting ask for it.
    if( value == null ) {
      if( warn && this.warnVarNotInitialized ) {
        this.parser.putWarning(
		ProgramParser.createMsg( "bc.var_not_initialized", name ), offset );
      }
      value = ExprParser.getDefaultVarValue( name );
    }
    return value;
  }


  private static boolean isSameVar( ForStackItem item, String var, List<Number> indices )
  {
    // Names must match; indices are compared only when both sides have them and only over the
    // shorter list.
    boolean rv = item.getVarName().equals( var );
    if( rv ) {
      List<Number> idx = item.getIndices();
      if( (idx != null) && (indices != null) ) {
        for( int i = 0; (i < idx.size()) && (i < indices.size()); i++ ) {
          if( idx.get( i ).intValue() != indices.get( i ).intValue() ) {
            rv = false;
          }
        }
      }
    }
    return rv;
  }


  /* --- Variablen der Standardroutinen --- */

  private Object getSysVar( String name )
  {
    Object value = null;
    synchronized( this.vars ) {
      value = this.vars.get( name );
    }
    // An unset system variable reads as its type default without a warning.
    return value != null ? value : ExprParser.getDefaultVarValue( name );
  }


  private double getDouble( String name )
  {
    return getNumber( name ).doubleValue();
  }


  private int getInt( String name )
  {
    return getNumber( name ).intValue();
  }


  private Number getNumber( String name )
  {
    Object value = getSysVar( name );
    // A string where a number is expected reads as 0.
    return value instanceof Number ? (Number) value : 0;
  }


  private String getString( String name )
  {
    return getSysVar( name ).toString();
  }


  private void setKeyVars( int ch )
  {
    // Code 0 means no key, giving an empty IN$ and IN = 0; otherwise IN$ holds the character and
    // IN its code, e.g. 65 gives "A".
    setSysVar( "IN$", ch != 0 ? String.valueOf( (char) ch ) : "" );
    setSysVar( "IN", ch );
  }


  /**
   * IN$ und IN: die seit dem letzten Mal gedrueckte Taste, ohne zu warten
   */
  private void setKeyVarsNoWait()
  {
    int ch = this.bcScreen.getCurKeyChar();
    // Clears the pending key, so the same press is not reported twice.
    if( ch != 0 ) {
      this.bcScreen.setCurKeyChar( 0 );
    }
    setKeyVars( ch );
  }


  private void setSysVar( String name, Object value )
  {
    synchronized( this.vars ) {
      this.vars.put( name, value );
    }
  }


  /* --- Bildschirm --- */

  /**
   * Farben aus CC(0) (Vordergrund) und CC(1) (Hintergrund),
   * falls das Programm das Feld CC angelegt hat (BASICODE-3C)
   */
  private int getCCColor( int idx, int defaultValue )
  {
    int rv = defaultValue;
    synchronized( this.vars ) {
      DimVar cc = this.dimVars.get( "CC" );
      // Used only when CC is one-dimensional and large enough for the index, e.g. DIM CC(1)
      // supplies both colours.
      if( (cc != null) && (cc.dims.length == 1) && (cc.dims[ 0 ] >= idx) ) {
        rv = ((Number) cc.values[ idx ]).intValue();
      }
    }
    return rv;
  }


  private int getBgColorNum()
  {
    return getCCColor( 1, BCScreen.getBgColorNumSetting() );
  }


  private int getFgColorNum()
  {
    return getCCColor( 0, BCScreen.getFgColorNumSetting() );
  }


  /**
   * CN = 0: Vordergrundfarbe, sonst Hintergrundfarbe
   */
  private int getDrawColorNum()
  {
    // CN = 0 draws in the foreground colour, any other value in the background colour.
    return getInt( "CN" ) == 0 ?
		this.fgColorNum
		: this.bcScreen.getBgColorNum();
  }


  private void resetScreen( int fgColorNum, int bgColorNum, boolean graphicsMode )
  {
    // Kept here as well as on the screen, because getDrawColorNum and GOSUB 150 use this copy.
    this.fgColorNum = fgColorNum;
    this.bcScreen.setGraphicsMode( graphicsMode );
    this.bcScreen.setFgColorNum( fgColorNum );
    this.bcScreen.setBgColorNum( bgColorNum );
    // Cleared last, after the colours and mode are set.
    this.bcScreen.clear();
  }


  /* --- Zahlen --- */

  /**
   * Zahl wie in BASIC: Vorzeichen bzw. Leerzeichen davor,
   * ein Leerzeichen danach, ganze Zahlen ohne ".0"
   */
  private static String formatNumber( Object value )
  {
    String text = null;
    double d    = ((Number) value).doubleValue();
    // Integers go through long, so Math.abs of Integer.MIN_VALUE does not stay negative.
    if( value instanceof Integer ) {
      text = String.valueOf( Math.abs( (long) (Integer) value ) );
    } else if( d == 0.0 ) {
      text = "0";
    } else if( Double.isNaN( d ) || Double.isInfinite( d ) ) {
      text = String.valueOf( Math.abs( d ) );
    } else {
      // Rounded to 9 significant digits with trailing zeros removed, e.g. 1/3 becomes 0.333333333.
      BigDecimal bd = new BigDecimal( Math.abs( d ) ).round( new MathContext( 9 ) ).stripTrailingZeros();
      // BigDecimal's scientific form is used at or above 1E9 and below 1E-5, e.g. 2.5E10 prints as
      // 2.5E+10; values in between are written out in full.
      text = ((bd.compareTo( BigDecimal.valueOf( 1E9 ) ) >= 0)
		|| (bd.compareTo( BigDecimal.valueOf( 1E-5 ) ) < 0)) ?
				bd.toString()
				: bd.toPlainString();
    }
    // A blank takes the place of a plus sign, e.g. -2.5 gives "-2.5 " and 7 gives " 7 ".
    return (d < 0 ? "-" : " ") + text + " ";
  }


  /**
   * Zahl mit <code>decimals</code> Nachkommastellen rechtsbuendig
   * in <code>width</code> Stellen; Sternchen, wenn sie nicht passt
   */
  private static String formatNumber( Number value, int width, int decimals )
  {
    String text = "";
    try {
      // Starts from the number's string form and rounds half-up to the decimals, with a negative
      // count treated as 0.
      text = new BigDecimal( value.toString() ).setScale(
				Math.max( decimals, 0 ),
				RoundingMode.HALF_UP ).toPlainString();
    }
    catch( NumberFormatException ex ) {
      // NaN oder unendlich passt in keine Breite
      width = 0;
    }
    // Width 0 or too little room yields stars, e.g. 123.45 with 1 decimal becomes "123.5", 5
    // characters, shown as "****" at width 4.
    if( (width == 0) || (text.length() > width) ) {
      text = "*".repeat( Math.max( width, 0 ) );
    }
    // Pads on the left to right-align the text.
    return " ".repeat( Math.max( width - text.length(), 0 ) ) + text;
  }


  /* --- Drucker --- */

  private void printToPrinter( String text )
  {
    // The first output creates the document and hands it to the frame; later output appends and
    // notifies the frame.
    if( this.printDoc == null ) {
      this.printDoc = new StringBuffer( text );
      this.mainFrm.fireAddPrintDoc( this.printDoc );
    } else {
      this.printDoc.append( text );
      this.mainFrm.fireCurPrintDocChanged();
    }
  }


  /* --- Ton --- */

  /**
   * Spielt einen Ton und kehrt zurueck, wenn er erklungen ist.
   * Ohne Ton (ausgeschaltet oder kein Tongeraet) wird die Dauer
   * nur gewartet, wenn die Einstellung das verlangt.
   */
  private void playTone( double freq, int millis, int volume ) throws InterruptedException
  {
    SourceDataLine line = null;
    // No line is opened for a zero-length tone or while audio is off.
    if( this.audioEnabled && (millis > 0) ) {
      line = getSoundLine();
    }
    if( line != null ) {
      // Sample count for the duration, e.g. 200 ms at 22050 Hz gives 4410.
      int    n      = (int) (SAMPLE_RATE * millis / 1000);
      // Volume is clamped to 0..15 and scaled to the signed 8-bit range, e.g. volume 10 gives
      // about 84.7, stored as 84.
      double amp    = 127.0 * Math.max( Math.min( volume, 15 ), 0 ) / 15.0;
      byte[] buf    = new byte[ 1024 ];
      int    pos    = 0;
      for( int i = 0; i < n; i++ ) {
        // Square wave: +amp on the positive half of the sine and -amp on the negative half.
        buf[ pos++ ] = (byte) (Math.sin( 2.0 * Math.PI * freq * i / SAMPLE_RATE ) >= 0 ? amp : -amp);
        // Writes each full 1024-byte block and the final partial one, checking for an abort
        // between blocks.
        if( (pos == buf.length) || (i == (n - 1)) ) {
          checkAbort();
          line.write( buf, 0, pos );
          pos = 0;
        }
      }
      // drain blocks until the tone has played; fireAbort closes the line to end it early, and the
      // following check then stops the program.
      line.drain();
      checkAbort();
    } else if( this.waitDurationWhenSoundOff && (millis > 0) ) {
      // Keeps the program's timing when the setting asks; the sleep can be interrupted by
      // fireAbort.
      Thread.sleep( millis );
    }
  }


  private SourceDataLine getSoundLine()
  {
    SourceDataLine line = this.soundLine;
    if( line == null ) {
      try {
        // 22050 Hz, 8-bit signed, mono, little-endian, matching the byte samples written by
        // playTone.
        AudioFormat fmt = new AudioFormat( SAMPLE_RATE, 8, 1, true, false );
        line = AudioSystem.getSourceDataLine( fmt );
        line.open( fmt );
        line.start();
        // Cached, so later tones reuse the open line until closeSoundLine.
        this.soundLine = line;
      }
      catch( Exception ex ) {
        // kein Tongeraet: kein Fehler
        line = null;
      }
    }
    return line;
  }


  private void closeSoundLine()
  {
    SourceDataLine line = this.soundLine;
    // The field is cleared before closing, so no later tone picks up the closed line.
    this.soundLine = null;
    if( line != null ) {
      line.close();
    }
  }


  /* --- DATEI-Dateien --- */

  /**
   * NF$ im Verzeichnis der Programmdatei bzw. im aktuellen Verzeichnis
   */
  private File getDataFile()
  {
    File file = new File( getString( "NF$" ) );
    // A relative NF$ is resolved against the program file's directory; without a program file it
    // stays relative to the working directory.
    if( !file.isAbsolute() && (this.prgFile != null) ) {
      File dir = this.prgFile.getAbsoluteFile().getParentFile();
      if( dir != null ) {
        file = new File( dir, file.getPath() );
      }
    }
    return file;
  }


  /**
   * GOSUB 500: gerades NF liest, ungerades schreibt
   */
  private void openDataFile()
  {
    int nf = getInt( "NF" );
    // Any channel already open under this NF is closed first.
    IOUtil.closeSilently( this.channels.remove( nf ) );
    File file = getDataFile();
    int  in   = 0;
    try {
      // Even NF opens for reading and odd NF for writing, e.g. NF = 1 creates or overwrites the
      // file.
      if( (nf % 2) == 0 ) {
        this.channels.put( nf, new BufferedInputStream( new FileInputStream( file ) ) );
      } else {
        this.channels.put( nf, new BufferedOutputStream( new FileOutputStream( file ) ) );
      }
      this.mainFrm.setRecentDataFile( file );
    }
    catch( IOException ex ) {
      in = -1;
    }
    // IN = 0 on success and -1 if the file cannot be opened.
    setSysVar( "IN", in );
  }


  /**
   * GOSUB 540: ein Satz bis CR, LF oder CR LF
   */
  private void readDataRecord()
  {
    Closeable ch  = this.channels.get( getInt( "NF" ) );
    String    rec = "";
    int       in  = -1;
    // A missing channel or an output channel leaves IN at -1 and IN$ empty.
    if( ch instanceof InputStream ) {
      InputStream   stream = (InputStream) ch;
      StringBuilder buf    = new StringBuilder();
      try {
        int b = stream.read();
        // End of file before any byte gives IN = 1.
        if( b < 0 ) {
          in = 1;
        } else {
          while( (b >= 0) && (b != '\r') && (b != '\n') ) {
            // Each byte becomes the char with the same code, the ISO-8859-1 mapping.
            buf.append( (char) b );
            b = stream.read();
          }
          // After CR a following LF is consumed as well, so CR, LF and CR LF all end a record;
          // BufferedInputStream supports the mark and reset.
          if( b == '\r' ) {
            stream.mark( 1 );
            if( stream.read() != '\n' ) {
              stream.reset();
            }
          }
          rec = buf.toString();
          in  = 0;
        }
      }
      catch( IOException ex ) {
        in = -1;
      }
    }
    setSysVar( "IN$", rec );
    setSysVar( "IN", in );
  }


  /**
   * GOSUB 560: SR$ als Satz mit dem eingestellten Satzendezeichen
   */
  private void writeDataRecord()
  {
    Closeable ch = this.channels.get( getInt( "NF" ) );
    int       in = -1;
    if( ch instanceof OutputStream ) {
      OutputStream stream = (OutputStream) ch;
      try {
        String text = getString( "SR$" );
        for( int i = 0; i < text.length(); i++ ) {
          // Each char is written as its low 8 bits, the inverse of the mapping in readDataRecord.
          stream.write( text.charAt( i ) );
        }
        // CRNL takes the default branch and writes CR LF.
        switch( this.endOfRecord ) {
          case CR:
            stream.write( '\r' );
            break;
          case NL:
            stream.write( '\n' );
            break;
          default:
            stream.write( '\r' );
            stream.write( '\n' );
            break;
        }
        in = 0;
      }
      catch( IOException ex ) {
        in = -1;
      }
    }
    // IN = 0 on success, -1 for a missing or input channel or a write error.
    setSysVar( "IN", in );
  }


  private void closeAllChannels()
  {
    for( Closeable ch : this.channels.values() ) {
      IOUtil.closeSilently( ch );
    }
    // Emptied after closing, so no closed stream remains reachable through NF.
    this.channels.clear();
  }
}
