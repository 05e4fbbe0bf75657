package zalvevia.bc;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import zalvevia.Main;
import zalvevia.ui.DebugFld;
import zalvevia.ui.MainFrm;
import zalvevia.ui.ScreenFld;

/**
 * Steuert den BC-Bildschirm.
 */
public class BCScreen
{
  /* -- Konstanten -- */

  public static final String VALUE_ASPECT_RATIO_4_3  = "4:3";      // Seitenverhaeltnis 4:3
  public static final String VALUE_ASPECT_RATIO_16_10 = "16:10";   // Seitenverhaeltnis 16:10
  public static final String DEFAULT_ASPECT_RATIO     = "4:3";     // Standard-Seitenverhaeltnis
  
  public static final int DEFAULT_CHAR_COLS          = 40;         // Standardanzahl der Zeichenspalten
  public static final int DEFAULT_CHAR_ROWS          = 25;         // Standardanzahl der Zeichenzeilen
  public static final int DEFAULT_FONT_SIZE          = 13;         // Schriftgroesse
  public static final int DEFAULT_SCREEN_WIDTH       = 320;        // Bildschirmbreite
  public static final int DEFAULT_SCREEN_HEIGHT      = 240;        // Bildschirmhoehe
  public static final int DEFAULT_MARGIN             = 10;         // Rand
  public static final int DEFAULT_COLOR_AT_START_FG  = 7;          // Vordergrundfarbe beim Start
  public static final int DEFAULT_COLOR_AT_START_BG  = 0;          // Hintergrundfarbe beim Start

  public static final boolean DEFAULT_CURSOR_ALWAYS_VISIBLE  = false;   // Standardwert: Cursor immer sichtbar?
  public static final boolean DEFAULT_INPUT_REVERSE_CASE     = false;   // Standardwert: Gross/Kleinschreibung auf Eingaben umkehren?
  
  public static final String  PROP_ASPECT_RATIO         = "screen.aspect_ratio";         // Eigenschaft: Seitenverhaeltnis
  public static final String  PROP_COLOR_AT_START_BG    = "start.color.bg";              // Eigenschaft: Hintergrundfarbe beim Starten
  public static final String  PROP_COLOR_AT_START_FG    = "start.color.fg";              // Eigenschaft: Vordergrundfarbe beim Starten
  public static final String  PROP_CURSOR_ALWAYS_VISIBLE = "cursor.always_visible";      // Eigenschaft: Cursor immer sichtbar?
  public static final String  PROP_INPUT_REVERSE_CASE   = "bc.input.reverse_case";       // Eigenschaft: Gross/Kleinschreibung auf Eingaben umkehren?

  /**
   * Indexed by getColor with a value from 0 to 15, so exactly 16 entries are needed. Entry 8
   * repeats black.
   */
  private static final Color[] colors = new Color[] {
    	  Color.BLACK,
    	  Color.BLUE,
    	  Color.RED,
    	  Color.MAGENTA,
    	  Color.GREEN,
    	  Color.CYAN,
    	  Color.YELLOW,
    	  Color.WHITE,
    	  Color.BLACK,
    	  new Color( 0xFF00007F ),
    	  new Color( 0xFF007F00 ),
    	  new Color( 0xFF007F7F ),
    	  new Color( 0xFF7F0000 ),
    	  new Color( 0xFF7F007F ),
    	  new Color( 0xFF7F7F00 ),
    	  new Color( 0xFF7F7F7F )
  };

  /* -- Instanzvariablen -- */

  private MainFrm        mainFrm;
  private volatile ScreenFld     screenFld;
  private volatile boolean       bcBreakKeyEnabled;
  private volatile boolean       bcBreakKeyPressed;
  private volatile boolean       cursorAlwaysVisible;
  private volatile boolean       graphicsMode;
  private volatile boolean       inputCharMode;
  private boolean        inputReverseCase;
  private volatile Object        inputMonitor;
  private StringBuilder  inputLineBuf;
  private int            inputCharBuf;
  private int            curKeyChar;
  private int            cursorCol;
  private int            cursorRow;
  private double         cursorX;
  private double         cursorY;
  private int            charCols;
  private int            charRows;
  private int            wChar;
  private int            hChar;
  private int            margin;
  private int            height;
  private int            width;
  private int            bgColorNum;
  private int            fgColorNum;
  private int[]          bgColorBuf;
  private int[]          fgColorBuf;                // Hintergrund- bzw. Vordergrundfarbe je Zeichen 
  private char[]         charBuf;
  private Font           font;
  private volatile BufferedImage image;
  private String         textWaitForInput;
  private String         textWaitForKey;
  private Object         threadLock;

  /* -- Konstruktoren -- */

  /**
   * Standardkonstruktor
   * Mit diesem Konstruktor die Klasse BCScreen instanziieren.
   */
  public BCScreen( MainFrm mainFrm )
  {
    this.mainFrm               = mainFrm;
    this.bcBreakKeyEnabled     = true;
    this.bcBreakKeyPressed     = false;
    this.cursorAlwaysVisible   = false;
    this.graphicsMode          = false;
    this.inputCharMode         = false;
    this.inputCharBuf          = 0;
    this.inputLineBuf          = new StringBuilder();
    this.inputMonitor          = null;
    this.curKeyChar            = 0;
    this.cursorCol             = 0;
    this.cursorRow             = 0;
    this.cursorX               = 0.0;
    this.cursorY               = 0.0;
    this.charCols              = 0;
    this.charRows              = 0;
    this.charBuf               = new char[ 0 ];
    this.bgColorBuf            = new int[ 0 ];
    this.fgColorBuf            = new int[ 0 ];
    this.wChar                 = 0;
    this.hChar                 = 0;
    this.margin                = 0;
    this.height                = 0;
    this.width                 = 0;
    // The start colors are loaded before clear, so the first clear already uses them.
    this.bgColorNum            = getBgColorNumSetting();
    this.fgColorNum            = getFgColorNumSetting();
    this.font                  = null;
    this.image                 = null;
    this.textWaitForInput      = Main.getText( "status.bc.wait_for_input" );
    this.textWaitForKey        = Main.getText( "status.bc.wait_for_key" );
    this.threadLock            = new Object();
    // Until updScreenSize runs there is no image and the buffers are empty, so this clear only
    // resets the positions.
    settingsChanged();
    clear();
  }

  /* -- Instanzmethoden -- */

  /**
   * Loeschen
   */
  public void clear()
  {
    // The image and buffers are reset under the lock, so printChar calls on other threads cannot
    // interleave with the reset.
    synchronized( this.threadLock ) {
      BufferedImage image = this.image;
      if( image != null ) {
        Graphics g = this.image.getGraphics();
        try {
          g.setColor( getColor( this.bgColorNum ) );
          g.fillRect(
                  0,
                  0,
                  image.getWidth(),
                  image.getHeight() );
        }
        finally {
          g.dispose();
        }
      }
      Arrays.fill( this.charBuf, ' ' );
      Arrays.fill( this.bgColorBuf, this.bgColorNum );
      Arrays.fill( this.fgColorBuf, this.fgColorNum );
      this.cursorCol = 0;
      this.cursorRow = 0;
      // The graphics position is reset together with the text cursor.
      this.cursorX   = 0.0;
      this.cursorY   = 0.0;
    }
    setDirty();
  }


  /**
   * Linie von der aktuellen Position
   * zur angegebenen X-Y-Position im Bild zeichnen
   * 
   * @param x x-Koordinate der Zielposition im Bereich 0.0 ... 1.0
   * @param y y-Koordinate der Zielposition im Bereich 0.0 ... 1.0
   * @param colorNum Farbnummer der Linie
   */
  public void drawLineTo( double x, double y, int colorNum )
  {
    BufferedImage image = this.image;
    if( image != null ) {
      int w = image.getWidth();
      int h = image.getHeight();
      // Coordinates are fractions of the image size. For example, x = 0.5 on an image 320 pixels
      // wide gives column 160.
      int x1 = (int) Math.round( x * w );
      int y1 = (int) Math.round( y * h );
      int x2 = (int) Math.round( this.cursorX * w );
      int y2 = (int) Math.round( this.cursorY * h );
      Graphics g = image.getGraphics();
      try {
        g.setColor( getColor( colorNum ) );
        g.drawLine( x1, y1, x2, y2 );
      }
      finally {
        g.dispose();
        // The graphics position is updated even if drawing fails, and it becomes the start of the
        // next line.
        this.cursorX = x;
        this.cursorY = y;
      }
      setDirty();
    }
  }


  /**
   * Text ab aktueller Position ausgeben
   * 
   * @param x x-Koordinate der Zielposition im Bereich 0.0 ... 1.0
   * @param y y-Koordinate der Zielposition im Bereich 0.0 ... 1.0
   * @param colorNum Farbnummer des Textes
   * @param text Auszugebender Text
   */
  public void drawText(
                  double x,
                  double y,
                  int    colorNum,
                  String text )
  {
    BufferedImage image = this.image;
    if( image != null ) {
      if( text != null ) {
        int w = image.getWidth();
        int h = image.getHeight();
        int x1 = (int) Math.round( x * w );
        int y1 = (int) Math.round( y * h );
        Graphics g = image.getGraphics();
        try {
          Font font = this.font;
          if( font != null ) {
            g.setFont( font );
          }
          g.setColor( getColor( colorNum ) );
          int len = text.length();
          // Drawing one character at a time with a fixed wChar step keeps graphics text on the
          // text-grid spacing instead of the font's own advance.
          for( int i = 0; i < len; i++ ) {
            String s = text.substring( i, i + 1 );
            // The baseline is hChar - 6 below the given point, which is 8 pixels when hChar is 14.
            g.drawString( s, x1, y1 + this.hChar - 6 );
            x1 += this.wChar;
          }
        }
        finally {
          g.dispose();
          // The graphics position stays at the start point of the text, not after it.
          this.cursorX = x;
          this.cursorY = y;
        }
        setDirty();
      }
    }
  }


  /**
   * Hintergrundfarbnummer zurueckgeben
   *
   * @return Hintergrundfarbnummer.
   */
  public int getBgColorNum()
  {
    return this.bgColorNum;
  }


  /**
   * Wert der Eigenschaft <code>PROP_COLOR_AT_START_BG</code> zurueckgeben
   * 
   * @return Wert zurueckgeben
   */
  public static int getBgColorNumSetting()
  {
    return Main.getIntProperty(
                PROP_COLOR_AT_START_BG,
                DEFAULT_COLOR_AT_START_BG );
  }


  /**
   * BC-Zeichen an einer bestimmten Zeichenposition zurueckgeben
   *
   * @return BC-Zeichen. Liefert 0 zurueck, falls die Position ungueltig ist.
   */
  public int getCharAt( int rowIdx, int colIdx )
  {
    char rv = 0;
    synchronized( this.threadLock ) {
      if( (rowIdx >= 0) && (rowIdx < this.charRows) ) {
        if( (colIdx >= 0) && (colIdx < this.charCols) ) {
          int idx = (rowIdx * this.charCols) + colIdx;
          // Guards against a grid size that does not match the buffer length yet.
          if( idx < this.charBuf.length ) {
            rv = this.charBuf[ idx ];
          }
        }
      }
    }
    return rv;
  }


  /**
   * Anzahl Zeichenspalten zurueckgeben
   * 
   * @return Anzahl Spalten
   */
  public int getCharCols()
  {
    return charCols;
  }


  /**
   * Anzahl Zeichenzeilen zurueckgeben
   * 
   * @return Anzahl Zeilen
   */
  public int getCharRows()
  {
    return charRows;
  }


  /**
   * Zeichencode der Taste zurueckgeben, die zuletzt gedrückt wurde
   *
   * @return Gedrückter Zeichencode
   */
  public int getCurKeyChar()
  {
    return this.curKeyChar;
  }


  /**
   * Aktuelle Position in x-Richtung (Spaltenposition) zurueckgeben
   *
   * @return Wert fuer die aktuelle x-Position
   */
  public int getCursorCol()
  {
    return this.cursorCol;
  }


  /**
   * Aktuelle Position in y-Richtung (Zeilenposition) zurueckgeben
   *
   * @return Wert fuer die aktuelle y-Position
   */
  public int getCursorRow()
  {
    return this.cursorRow;
  }


  /**
   * Wert der Eigenschaft <code>PROP_COLOR_AT_START_FG</code> zurueckgeben
   * 
   * @return Wert zurueckgeben
   */
  public static int getFgColorNumSetting()
  {
    return Main.getIntProperty(
                PROP_COLOR_AT_START_FG,
                DEFAULT_COLOR_AT_START_FG );
  }


  /**
   * Bildhoehe zurückgeben
   *
   * @return Bildhoehe bzw. maximale Hoehe
   */
  public int getHeight()
  {
    return this.height;
  }


  /**
   * Wert der Eigenschaft <code>PROP_INPUT_REVERSE_CASE</code> zurueckgeben
   * 
   * @return Wert der Eigenschaft
   */
  public static boolean getInputReverseCase()
  {
    return Main.getBooleanProperty(
                PROP_INPUT_REVERSE_CASE,
                DEFAULT_INPUT_REVERSE_CASE );
  }


  /**
   * Bildschirmhoehe zurückgeben
   *
   * @return Bildschirmhoehe bzw. 0, wenn noch kein Bildschirm erzeugt wurde.
   */
  public int getScreenHeight()
  {
    BufferedImage img = this.image;
    return img != null ? img.getHeight() : 0;
  }


  /**
   * Bildschirmbreite zurückgeben
   *
   * @return Bildschirmbreite bzw. 0, wenn noch kein Bildschirm erzeugt wurde.
   */
  public int getScreenWidth()
  {
    BufferedImage img = this.image;
    return img != null ? img.getWidth() : 0;
  }


  /**
   * Bildbreite zurückgeben
   *
   * @return Bildbreite bzw. Maximale Breite
   */
  public int getWidth()
  {
    return this.width;
  }


  /**
   * Pruefen, ob Grafikmodus gesetzt ist
   *
   * @return <code>true</code>, wenn der Grafikmodus gesetzt ist
   */
  public boolean isGraphicsMode()
  {
    return this.graphicsMode;
  }


  /**
   * Wird ausgeloest, wenn eine Zeicheneingabe stattgefunden hat.
   * Diese Methode ist public, da dessen Aufruf von einem
   * anderen Objekt ausgeloest wird.
   */
  public void keyTyped( char keyChar )
  {
    // Both line-end codes end line input, because line feed is treated as carriage return.
    if( keyChar == '\n' ) {
      keyChar = '\r';
    }
    // Only printable codes update curKeyChar. Carriage return and backspace still go on to the
    // input handling below.
    if( keyChar >= 32 ) {
      this.curKeyChar = keyChar;
    }
    // DEL (0x7F) passes this test because its code is above 32. The branch order below makes it
    // erase instead of being appended.
    if( (keyChar == '\r') || (keyChar == '\b') || (keyChar >= 32) ) {
      // Case is swapped before the code is stored or echoed, so the returned text matches what is
      // shown.
      if( this.inputReverseCase ) {
        if( Character.isUpperCase( keyChar ) ) {
          keyChar = Character.toLowerCase( keyChar );
        } else {
          if( Character.isLowerCase( keyChar ) ) {
            keyChar = Character.toUpperCase( keyChar );
          }
        }
      }
      Object monitor = this.inputMonitor;
      // While no read is waiting, keys change nothing but curKeyChar.
      if( monitor != null ) {
        boolean notify = false;
        // In character mode every accepted code, including carriage return and backspace, is
        // handed over unchanged and ends the read.
        if( this.inputCharMode ) {
          this.inputCharBuf = keyChar;
          notify            = true;
        }
        else if( keyChar == '\r' ) {
          newLine();
          setDirty();
          notify = true;
        }
        else if( (keyChar == '\b') || (keyChar == '\u007F') ) {
          // Erasing only works while the line buffer holds characters, so the cursor never backs
          // over text that was on screen before the input began.
          if( this.inputLineBuf.length() > 0 ) {
            this.inputLineBuf.setLength( this.inputLineBuf.length() - 1 );
            synchronized( this.threadLock ) {
              int idx = getCursorIdx();
              if( idx >= 0 ) {
                this.charBuf[ idx ]    = ' ';
                this.bgColorBuf[ idx ] = this.bgColorNum;
                this.fgColorBuf[ idx ] = this.fgColorNum;
              }
              printChar( '\b', this.bgColorNum, this.fgColorNum );
            }
          }
        }
        else if( keyChar >= 32 ) {
          // Input is capped at 255 characters. Further printable keys are dropped without echo.
          if( this.inputLineBuf.length() < 255 ) {
            this.inputLineBuf.append( keyChar );
            printChar( keyChar, this.bgColorNum, this.fgColorNum );
            setDirty();
          }
        }
        if( notify ) {
          // notifyAll needs the monitor held by the notifying thread.
          synchronized( monitor ) {
            try {
              monitor.notifyAll();
            }
            catch( IllegalMonitorStateException ex ) {}
          }
        }
      }
    }
  }


  /**
   * Bild anzeigen
   *
   * @param g Grafikobjekt zum Zeichnen
   * @param width Breite des Fensters
   * @param height Hoehe des Fensters
   */
  public void paint( Graphics g, int width, int height )
  {
    Graphics2D g2    = null;
    Double     scale = null;
    // Working on a copy of the caller's Graphics keeps the translation and scaling from leaking
    // back. The copy is disposed in finally.
    Graphics   g1    = g.create();
    try {
      // Rand in Hintergrundfarbe
      g1.setColor( getColor( this.bgColorNum ) );
      // The whole window is filled first, so the margin and any area beside the scaled content
      // show the background color.
      g1.fillRect( 0, 0, width, height );

      // Rand abziehen
      if( this.margin > 0 ) {
        g1.translate( margin, margin );
        width -= (2 * this.margin);
        height -= (2 * this.margin);
      }
      int contentWidth  = 0;
      int contentHeight = 0;
      if( this.graphicsMode ) {
        BufferedImage img = this.image;
        if( img != null ) {
          contentWidth  = img.getWidth();
          contentHeight = img.getHeight();
        }
      } else {
        contentWidth  = this.charCols * this.wChar;
        contentHeight = this.charRows * this.hChar;
      }
      // Scaling needs Graphics2D. Otherwise the content is drawn unscaled at its natural size.
      if( (g1 instanceof Graphics2D)
          && (contentWidth > 0) && (contentHeight > 0) )
      {
        // Taking the smaller ratio keeps the aspect ratio. Example: 640 x 480 left after margins
        // and a 320 x 240 image give factor 2.0 and content of exactly 640 x 480, with no offset.
        double factor = Math.min(
                              (double) width / contentWidth,
                              (double) height / contentHeight );
        if( factor != 1.0 ) {
          g2    = (Graphics2D) g1;
          scale = factor;
          contentWidth  = (int) Math.round(
                                      contentWidth * factor );
          contentHeight = (int) Math.round(
                                      contentHeight * factor );
        }
      }

      // Inhalt zentrieren
      int x = (width - contentWidth) / 2;
      // Content larger than the area is pinned to the top-left corner rather than given a negative
      // offset.
      if( x < 0 ) {
        x = 0;
      }
      int y = (height - contentHeight) / 2;
      if( y < 0 ) {
        y = 0;
      }
      if( (x > 0) || (y > 0) ) {
        g1.translate( x, y );
      }

      // Inhalt skalieren
      if( (g2 != null) && (scale != null) ) {
        g2.scale( scale, scale );
      }
      if( this.graphicsMode ) {
        if( this.image != null ) {
          g1.drawImage( this.image, 0, 0, this.mainFrm );
        }
      } else {
        if( (charRows > 0) && (charCols > 0)
            &&(wChar > 0) && (hChar > 0) )
        {
          int x1 = 0;
          int y1 = 0;
          Font font = this.font;
          if( font != null ) {
            g1.setFont( font );
            for( int row = 0; row < this.charRows; row++ ) {
              y1 = row * this.hChar;
              for( int col = 0; col < this.charCols; col++ ) {
                x1 = col * this.wChar;
                int idx = (row * this.charCols) + col;
                if( (idx >= 0) && (idx < this.charBuf.length) ) {
                  g1.setColor( getColor( this.bgColorBuf[ idx ] ) );
                  g1.fillRect( x1, y1, this.wChar, this.hChar );
                  // Characters the font cannot show leave only their cell background.
                  if( font.canDisplay( this.charBuf[ idx ] ) ) {
                    g1.setColor( getColor( this.fgColorBuf[ idx ] ) );
                    // The baseline is 3 pixels above the bottom of the cell.
                    g1.drawChars( this.charBuf, idx, 1, x1, y1 + this.hChar - 3 );
                  }
                }
              }
            }
          }

          // Cursor
          int     cursorCol = -1;
          int     cursorRow = -1;
          boolean showCursor = false;
          // The cursor position is read under the lock so that row and column belong together.
          synchronized( this.threadLock ) {
            // The cursor shows when the setting forces it or while a line read waits. During a
            // character read it stays hidden.
            if( this.cursorAlwaysVisible ) {
              showCursor = true;
            } else {
              if( this.inputMonitor != null ) {
                showCursor = !this.inputCharMode;
              }
            }
            if( showCursor ) {
              if( (this.cursorCol >= 0) && (this.cursorCol < this.charCols)
                  && (this.cursorRow >= 0) && (this.cursorRow < this.charRows) )
              {
                cursorCol = this.cursorCol;
                cursorRow = this.cursorRow;
              }
            }
          }
          if( (cursorCol >= 0) && (cursorRow >= 0) ) {
            x1 = cursorCol * this.wChar;
            y1 = cursorRow * this.hChar;
            g1.setColor( getColor( this.fgColorNum ) );
            // A block one pixel smaller than the cell in each direction, drawn in the current
            // foreground color over the character.
            g1.fillRect(
                    x1,
                    y1,
                    this.wChar - 1,
                    this.hChar - 1 );
          }
        }
      }
    }
    finally {
      g1.dispose();
    }
  }


  /**
   * Zeichen oder Steuerzeichen optional mit der aktuellen Farbbelegung
   * in den Bildpuffer schreiben. Im Grafikmodus wird nichts gemacht.
   * 
   * @param cb Auszugebende Zeichen
   */
  public void print( CharSequence cb )
  {
    print( cb, this.bgColorNum, this.fgColorNum );
  }


  /**
   * Zeichen oder Steuerzeichen optional mit einer speziellen Farbbelegung
   * in den Bildpuffer schreiben. Im Grafikmodus wird nichts gemacht.
   * 
   * @param cb Auszugebende Zeichen
   * @param bgColorNum Hintergrundfarbe
   * @param fgColorNum Vordergrundfarbe
   */
  public void print( CharSequence cb, int bgColorNum, int fgColorNum )
  {
    // Text output is dropped in graphics mode. Line input leaves graphics mode first in
    // readFromKeyboard.
    if( !this.graphicsMode ) {
      if( cb != null ) {
        int len = cb.length();
        if( len > 0 ) {
          for( int i = 0; i < len; i++ ) {
            printChar( cb.charAt( i ), bgColorNum, fgColorNum );
          }
          // One repaint is requested after the whole sequence, even when no character moved the
          // cursor.
          setDirty();
        }
      }
    }
  }


  /**
   * In die naechste Zeile wechseln.
   */
  public void println()
  {
    if( !this.graphicsMode ) {
      newLine();
      setDirty();
    }
  }


  /**
   * BC-Zeichen von der Tastatur einlesen
   * Diese Methode ist public, da diese Methode von einem anderen Thread
   * aufgerufen wird.
   * 
   * @param fld Falls nicht <code>null</code>, wird das Debug-Feld
   *            waehrend der Eingabe angepasst.
   * @param timeout Wartezeit in Millisekunden
   * @return BC-Zeichencode der gedrückten Taste bzw. 0 bei Zeitueberschreitung
   */
  public int readCharFromKeyboard( DebugFld fld, long timeout )
                                                throws InterruptedException
  {
    try {
      this.mainFrm.fireSetStatusText( this.textWaitForKey );
      readFromKeyboard( fld, true, timeout );
    }
    finally {
      this.mainFrm.fireShowDefaultStatusText();
    }
    // Returns 0 on timeout, because the buffer is cleared before waiting.
    return this.inputCharBuf;
  }


  /**
   * Einlesen einer Zeile von der Tastatur
   * Diese Methode ist public, weil diese Methode von einem
   * anderen Thread aufgerufen wird.
   * 
   * @param fld Falls nicht <code>null</code>, wird das Debug-Feld
   *            waehrend der Eingabe angepasst.
   * @return Die eingelesene Zeichen
   */
  public String readLineFromKeyboard( DebugFld fld ) throws InterruptedException
  {
    try {
      this.mainFrm.fireSetStatusText( this.textWaitForInput );
      readFromKeyboard( fld, false, -1 );
    }
    finally {
      this.mainFrm.fireShowDefaultStatusText();
    }
    // The returned line does not include the carriage return that ended it.
    return this.inputLineBuf.toString();
  }


  /**
   * Hintergrundfarbnummer der BC-Bildschirmdarstellung setzen
   * 
   * @param bgColorNum Farbnummer der Hintergrundfarbe
   */
  public void setBgColorNum( int bgColorNum )
  {
    this.bgColorNum = bgColorNum;
  }


  /**
   * Aktiviert oder deaktivert die Unterbrechung der BASIC-Programmausfuehrung
   * durch die Escape-Taste.
   * Diese Methode ist public, weil diese Methode von einem anderen Thread
   * aufgerufen wird.
   * 
   * @param state <code>true</code> = aktiv; <code>false</code> = inaktiv
   */
  public void setBCBreakKeyEnabled( boolean state )
  {
    this.bcBreakKeyEnabled = state;
    // A break pressed before the state change is discarded.
    this.bcBreakKeyPressed = false;
  }


  /**
   * Zeichencode vom naechsten einzulesenden Zeichen setzen.
   * Diese Methode ist public, weil diese Methode von einem anderen Thread
   * aufgerufen wird.
   * 
   * @param keyChar Zeichencode
   */
  public void setCurKeyChar( int keyChar )
  {
    this.curKeyChar = keyChar;
    if( this.bcBreakKeyEnabled ) {
      // The break key counts in both its positive and its negated code form.
      if( (keyChar==0x1B) || (keyChar==-0x1B) ) {
        this.bcBreakKeyPressed = true;
      }
    }
    // In character mode any nonzero code set here wakes the reader, independent of keyTyped.
    if( this.inputCharMode && (keyChar != 0) ) {
      Object monitor = this.inputMonitor;
      if( monitor != null ) {
        this.inputCharBuf = keyChar;
        synchronized( monitor ) {
          try {
            monitor.notifyAll();
          }
          catch( IllegalMonitorStateException ex ) {}
        }
      }
    }
  }


  /**
   * Aktuelle Position im Bildpuffer setzen
   * Diese Methode ist public, weil diese Methode von einem anderen Thread
   * aufgerufen wird.
   *
   * @param row Zeilenindex 
   * @param col Spaltenindex
   */
  public void setCursorPos( int row, int col )
  {
    synchronized( this.threadLock ) {
      // Positions outside the grid, and any position in graphics mode, are ignored without error.
      if( !this.graphicsMode ) {
        if( (row >= 0) && (row < this.charRows) ) {
          if( (col >= 0) && (col < this.charCols) ) {
            this.cursorRow = row;
            this.cursorCol = col;
            setDirty();
          }
        }
      }
    }
  }


  /**
   * Setzt das Bildschirmfeld auf deaktiviert.
   */
  public void setDisabled()
  {
    ScreenFld screenFld = this.screenFld;
    if( screenFld != null ) {
      screenFld.fireSetDisabled();
    }
  }


  /**
   * Vordergrundfarbnummer der BC-Bildschirmdarstellung setzen
   * 
   * @param fgColorNum Farbnummer der Vordergrundfarbe
   */
  public void setFgColorNum( int fgColorNum )
  {
    this.fgColorNum = fgColorNum;
  }


  /**
   * Grafikmodus setzen
   * 
   * @param state <code>true</code> = Grafikmodus
   */
  public void setGraphicsMode( boolean state )
  {
    // Repaints only on an actual change.
    if( state != this.graphicsMode ) {
      this.graphicsMode = state;
      setDirty();
    }
  }


  /**
   * Pixel fuer x-y-Position setzen
   * 
   * @param x x-Koordinate im Bereich 0.0 ... 1.0
   * @param y y-Koordinate im Bereich 0.0 ... 1.0
   * @param colorNum Farbnummer fuer das Pixel
   */
  public void setPixel( double x, double y, int colorNum )
  {
    BufferedImage image = this.image;
    if( image != null ) {
      int w = image.getWidth();
      int h = image.getHeight();
      int x1 = (int) Math.round( x * w );
      int y1 = (int) Math.round( y * h );
      // A coordinate of 1.0 rounds to the full width or height and so falls outside the image.
      // Example: x = 1.0 with width 320 gives 320, which is not drawn.
      if( (x1 >= 0) && (x1 < w) && (y1 >= 0) && (y1 < h) ) {
        image.setRGB( x1, y1, getColor( colorNum ).getRGB() );
        setDirty();
      }
      // The position moves even when the pixel lies outside the image.
      this.cursorX = x;
      this.cursorY = y;
    }
  }


  /**
   * Bildschirmfeld setzen
   * Dieses Bildschirmfeld wird neu gezeichnet, falls sich der Bildschirminhalt geaendert hat.
   * 
   * @param screenFld Bildschirmfeld
   */
  public void setScreenFld( ScreenFld screenFld )
  {
    // Repaints at once so a newly attached field shows the current content.
    this.screenFld = screenFld;
    if( screenFld != null ) {
      screenFld.repaint();
    }
  }


  /**
   * Methode, die nach der Aenderung der Einstellungen aufgerufen wird,
   * um ggf. neu Eigenschaften zu laden
   */
  public void settingsChanged()
  {
    this.cursorAlwaysVisible = Main.getBooleanProperty(
                                          PROP_CURSOR_ALWAYS_VISIBLE,
                                          DEFAULT_CURSOR_ALWAYS_VISIBLE );

    this.inputReverseCase = getInputReverseCase();
  }


  /**
   * Bildschirmgroesse dem eingestellten Bildverhaeltnis anpassen
   */
  public void updScreenSize()
  {
    // The character grid and font size do not depend on the aspect ratio; only the image size
    // does.
    int    charRows = DEFAULT_CHAR_ROWS;
    int    charCols = DEFAULT_CHAR_COLS;
    int    fontSize = DEFAULT_FONT_SIZE;
    int    width    = DEFAULT_SCREEN_WIDTH;
    int    height   = DEFAULT_SCREEN_HEIGHT;
    int    margin   = DEFAULT_MARGIN;

    String aspectRatio = Main.getProperty( PROP_ASPECT_RATIO );
    if( aspectRatio != null ) {
      if( aspectRatio.equals( VALUE_ASPECT_RATIO_4_3 ) ) {
        width  = DEFAULT_SCREEN_WIDTH;
        height = DEFAULT_SCREEN_HEIGHT;
      } else if( aspectRatio.equals( VALUE_ASPECT_RATIO_16_10 ) ) {
        width  = DEFAULT_SCREEN_WIDTH;
        // 16:10 keeps the width and derives the height: 320 * 5 / 8 = 200. Any other or missing
        // value keeps 320 x 240.
        height = DEFAULT_SCREEN_WIDTH * 5 / 8;  // 320 x 200
      }
    }
    setScreenSize(
                charRows,
                charCols,
                fontSize,
                width,
                height,
                margin );
  }


	/* --- private Methoden --- */

  private static Color getColor( int colorNum )
  {
    // Masking keeps only the low four bits, so every int maps to one of the 16 table entries. For
    // example, 17 gives 1 and -1 gives 15.
    colorNum &= 0x0F;
    return (colorNum >= 0) && (colorNum < colors.length) ?
                                        colors[ colorNum ]
                                      : Color.BLACK;
  }


  /**
   * Returns -1 when the cursor lies outside the grid or the buffer is shorter than the grid.
   */
  private int getCursorIdx()
  {
    int idx = -1;
    synchronized( this.threadLock ) {
      if( (this.cursorRow >= 0) && (this.cursorRow < this.charRows) ) {
        if( (this.cursorCol >= 0) && (this.cursorCol < this.charCols) ) {
          idx = (this.cursorRow * this.charCols) + this.cursorCol;
          if( idx >= this.charBuf.length ) {
            idx = -1;
          }
        }
      }
    }
    return idx;
  }


  /**
   * Runs under threadLock, and setCursorPos takes the same lock again. Java monitors allow this
   * because they are reentrant.
   */
  private void newLine()
  {
    synchronized( this.threadLock ) {
      // On the last row the text scrolls, so the cursor never leaves the grid.
      if( (this.cursorRow + 1) < this.charRows ) {
        setCursorPos( this.cursorRow + 1, 0 );
      } else {
        scrollUp();
        setCursorPos( this.charRows - 1, 0 );
      }
    }
  }


  private void printChar( char ch, int bgColorNum, int fgColorNum )
  {
    switch( ch ) {
      case '\f':                  // Form-Feed
        clear();
        break;
      case '\r':                  // Newline
        newLine();
        break;
      // DEL removes the character left of the cursor on the same row only. At column 0 nothing
      // happens.
      case '\u007F':              // Delete
        synchronized( this.threadLock ) {
          int x = this.cursorCol;
          int y = this.cursorRow;
          int idx = getCursorIdx();
          if( (x > 0) && (idx > 0) ) {
            x--;
            idx--;
            this.charBuf[ idx ]    = ' ';
            this.bgColorBuf[ idx ] = bgColorNum;
            this.fgColorBuf[ idx ] = fgColorNum;
            setCursorPos( y, x );
          }
        }
        break;
      // Backspace moves the cursor back, wrapping to the last column of the previous row, and
      // blanks that cell. At the top-left cell nothing changes.
      case '\b':                  // Backspace
        synchronized( this.threadLock ) {
          int x = 0;
          int y = 0;
          int idx = getCursorIdx();
          if( idx > 0 ) {
            idx--;
            this.charBuf[ idx ]    = ' ';
            this.bgColorBuf[ idx ] = bgColorNum;
            this.fgColorBuf[ idx ] = fgColorNum;
            y = this.cursorRow;
            x = this.cursorCol;
            if( x > 0 ) {
              x--;
            } else {
              if( y > 0 ) {
                y--;
                x = this.charCols - 1;
              }
            }
            setCursorPos( y, x );
          }
        }
        break;
      default:
        synchronized( this.threadLock ) {
          int idx = getCursorIdx();
          // If the cursor index is invalid, the write is skipped but the cursor still advances.
          if( idx >= 0 ) {
            this.charBuf[ idx ]    = ch;
            this.bgColorBuf[ idx ] = bgColorNum;
            this.fgColorBuf[ idx ] = fgColorNum;
          }
          // After the last column the cursor wraps to the next row. After the last cell of the
          // grid the screen scrolls up one row.
          if( (this.cursorCol + 1) < this.charCols ) {
            setCursorPos( this.cursorRow, this.cursorCol + 1 );
          } else {
            if( (this.cursorRow + 1) < this.charRows ) {
              setCursorPos( this.cursorRow + 1, 0 );
            }
            else {
              scrollUp();
              setCursorPos( this.charRows - 1, 0 );
            }
          }
        }
        break;
    }
  }


  private void readFromKeyboard(
                         DebugFld debugFld,
                         boolean  charInput,
                         long     timeout ) throws InterruptedException
  {
    // Line input echoes into the text buffer, so graphics mode is left first. Character input
    // keeps the current mode.
    if( !charInput ) {
      if( this.graphicsMode ) {
        setGraphicsMode( false );
      }
    }
    if( debugFld != null ) {
      debugFld.fireSetCurDebugDataVisible( true, false );
    }
    ScreenFld screenFld = this.screenFld;
    if( screenFld != null ) {
      // Focus is requested on the event dispatch thread, because this method runs on the calling
      // program's thread.
      EventQueue.invokeLater( () -> { screenFld.requestFocus(); } );
    }
    Thread.sleep( 20 );
    // These are reset before waiting so that keys pressed earlier, including an earlier break key,
    // do not count for this read.
    this.curKeyChar        = 0;
    this.bcBreakKeyPressed = false;
    // A new monitor for each read, with the input fields set while holding it, means keyTyped and
    // setCurKeyChar can only notify once wait has released the lock. A key pressed right after
    // inputMonitor becomes visible is therefore not lost.
    Object monitor         = new Object();
    synchronized( monitor ) {
      this.inputLineBuf.setLength( 0 );
      this.inputCharBuf  = 0;
      this.inputCharMode = charInput;
      this.inputMonitor  = monitor;
      try {
        // A timeout of zero or less waits without limit.
        if( timeout > 0 ) {
          monitor.wait( timeout );
        } else {
          monitor.wait();
        }
      }
      catch( IllegalMonitorStateException ex ) {}
      finally {
        // Clearing inputMonitor ends input handling. Keys typed after this point are neither
        // echoed nor buffered until the next read starts.
        this.curKeyChar   = 0;
        this.inputMonitor = null;
        if( debugFld != null ) {
          debugFld.fireSetCurDebugDataVisible( false, false );
        }
      }
    }
    // The break key only sets a flag. The read ends first, and the caller then gets an
    // InterruptedException instead of the buffered input.
    if( this.bcBreakKeyPressed ) {
      throw new InterruptedException();
    }
  }


  /**
   * Every row moves up by one and the last row becomes blanks in the current colors. Example for
   * 40 x 25: 960 elements move up by 40, and indices 960 to 999 are refilled.
   */
  private void scrollUp()
  {
    synchronized( this.threadLock ) {
      int colCnt = this.charCols;
      if( colCnt > 0 ) {
	System.arraycopy(
                      this.charBuf,
                      colCnt,
                      this.charBuf,
                      0,
                      this.charBuf.length - colCnt );
	System.arraycopy(
                      this.bgColorBuf,
                      colCnt,
                      this.bgColorBuf,
                      0,
                      this.bgColorBuf.length - colCnt );
	System.arraycopy(
                      this.fgColorBuf,
                      colCnt,
                      this.fgColorBuf,
                      0,
                      this.fgColorBuf.length - colCnt );
	Arrays.fill(
                      this.charBuf,
                      this.charBuf.length - colCnt,
                      this.charBuf.length,
                      ' ' );
	Arrays.fill(
                      this.bgColorBuf,
                      this.bgColorBuf.length - colCnt,
                      this.bgColorBuf.length,
                      this.bgColorNum );
	Arrays.fill(
                      this.fgColorBuf,
                      this.fgColorBuf.length - colCnt,
                      this.fgColorBuf.length,
                      this.fgColorNum );
      }
    }
    setDirty();
  }


  /**
   * Only requests a repaint. Without a screen field, changes stay in the buffers until one is set.
   */
  private void setDirty()
  {
    ScreenFld screenFld = this.screenFld;
    if( screenFld != null ) {
      screenFld.repaint();
    }
  }


  /**
   * The image is recreated only when its size changes. The character buffers are reallocated only
   * when the grid changes, which also clears the screen.
   */
  private void setScreenSize(
                    int charRows,
                    int charCols,
                    int fontSize,
                    int width,
                    int height,
                    int margin )
  {
    this.margin = margin;
    if( this.image != null ) {
      if( (this.image.getWidth() != width) || (this.image.getHeight() != height) ) {
        // Releases the old image before replacing it. Callers that copied the old reference into a
        // local variable keep drawing into that one.
        this.image.flush();
        this.image = null;
      }
    }
    if( this.image == null ) {
      this.image = new BufferedImage(
                                width,
                                height,
                                BufferedImage.TYPE_INT_RGB );
    }
    if( (charRows != this.charRows) || (charCols != this.charCols) ) {
      this.charRows = charRows;
      this.charCols = charCols;
      synchronized( this.threadLock ) {
	this.charBuf    = new char[ this.charRows * this.charCols ];
	this.bgColorBuf = new int[ this.charBuf.length ];
	this.fgColorBuf = new int[ this.charBuf.length ];
      }
      clear();
    }
    this.font = new Font(
                     Font.MONOSPACED,
                     Font.BOLD,
                     fontSize );
    // The cell size needs font metrics from the frame. Without a Graphics object, wChar and hChar
    // keep their previous values (0 at first), and paint then draws no text.
    Graphics g = this.mainFrm.getGraphics();
    if( g != null ) {
      try {
        g.setFont( this.font );
        int charWidth = 0;
        FontMetrics fm = g.getFontMetrics();
        if( fm != null ) {
          charWidth = fm.charWidth( 'W' );
        }
        // Each cell is one pixel wider and taller than the glyph. With font size 13, hChar is 14.
        this.wChar = charWidth + 1;
        this.hChar = this.font.getSize() + 1;
      }
      finally {
        g.dispose();
      }
    }
    // Example: if 'W' is 8 pixels wide, wChar is 9 and 40 columns need 360 pixels. The width then
    // becomes max(360, 320) plus 2 x 10 margin = 380, and the height 25 x 14 = 350 plus 20 = 370.
    this.width  = Math.max( this.charCols * this.wChar, width );
    this.height = Math.max( this.charRows * this.hChar, height );
    this.width += 2 * this.margin;
    this.height += 2 * this.margin;
  }
}
