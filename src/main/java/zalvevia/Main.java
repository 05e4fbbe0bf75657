package zalvevia;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import zalvevia.ui.MainFrm;
import zalvevia.ui.UIUtil;

/**
 * Hauptprogramm
 */
public class Main
{
  /**
   * Program name.
   */
  public static final String APPNAME = "ZALVEVIA";

  /**
   * Program version.
   */
  public static final String VERSION = "1.1";

  /**
   * Copyright line.
   */
  public static final String COPYRIGHT = "(c) 2025 Erika Mustermann";

  /**
   * Property prefix
   */
  public static final String PROP_PREFIX = "zalvevia.";

  /**
   * Name of the settings directory.
   */
  private static final String SETTINGS_DIR = "zalvevia";

  /**
   * Name of the settings file.
   */
  private static final String SETTINGS_FILE = "jbc_config.xml";

  /**
   * Name of the file containing the recently used directory path.
   */
  private static final String PRG_PATH_FILE = "recent_prg_path.txt";

  /**
   * Konfigurationseigenschaften
   */
  private static Properties properties = new Properties();

  /**
   * Sprachabhängige Texte
   */
  private static ResourceBundle resourceBundle = null;

  /**
   * Einstellungsverzeichnis des Benutzers oder <code>null</code>, wenn
   * es nicht ermittelt werden konnte.
   */
  private static File settingsDir = null;

  /**
   * Settings file.
   */
  private static File settingsFile = null;

  /**
   * File containing the recently used directory path
   */
  private static File prgPathFile = null;


  /**
   * Create the settings directory unless it already exists.
   */
  public static void createSettingsDirIfNotExists()
  {
    // Create the settings folder unless it already exists.
    if ((settingsDir != null) && !settingsDir.exists()) {
      // mkdirs also creates any missing parent directories.
      settingsDir.mkdirs();
    }
  }


  /**
   * If the given string is an empty string,
   * then <code>null</code> is returned,
   * otherwise the string is returned.
   *
   * @param text text to check
   * @return result
   */
  public static String emptyToNull(String text)
  {
    // Only the exact empty string maps to null; a null stays null, and whitespace such as " " is
    // returned unchanged.
    if ((text != null) && text.isEmpty()) {
      text = null;
    }
    return text;
  }


  /**
   * Gibt die Konfigurationseigenschaft fuer sie angegebenen Schluessel
   * als boolean zurueck.
   *
   * @param key          Eigenschaftsschlüssel
   * @param defaultValue Vorgabewert, falls die Eigenschaft nicht gesetzt ist
   * @return Aktueller boolescher Wert der Einstellung.
   */
  public static boolean getBooleanProperty(String key, boolean defaultValue)
  {
    // A value stored through setProperty(key, null) reads back as "", which is not null, so the
    // default does not apply and the result is false.
    final String value = getProperty(key);
    // parseBoolean accepts only "true" in any case after trimming, so a set value like "yes" or
    // "1" yields false, not the default.
    return (value != null) ? Boolean.parseBoolean(value.trim()) : defaultValue;
  }


  /**
   * Gibt die Konfigurationseigenschaft fuer sie angegebenen Schluessel
   * als int zurueck.
   *
   * @param key          Eigenschaftsschluessel
   * @param defaultValue Vorgabewert, falls die Eigenschaft nicht gesetzt ist
   * @return Aktueller Zahlenwert der Einstellung.
   */
  public static int getIntProperty(String key, int defaultValue)
  {
    int rv = defaultValue;
    String value = getProperty(key);
    if (value != null) {
      // Whitespace around the number is tolerated; an empty, non-numeric or out-of-range value
      // such as "12abc" keeps the default.
      try { rv = Integer.parseInt( value.trim() ); }
      catch( NumberFormatException ex ) {}
    }
    return rv;
  }


  /**
   * File containing the recently used directory path.
   *
   * @return File
   */
  public static File getProgramPathFile()
  {
    return prgPathFile;
  }


  /**
   * Gibt die zu einem Eigenschaftsschluessel zugehoerige
   * Konfigurationseigenschaft zurueck.
   *
   * @param key Eigenschaftsschluessel
   * @return Eigenschaftswert
   */
  public static String getProperty(String key)
  {
    // Callers pass the key without the prefix: "x" reads the stored key "zalvevia.x".
    return properties.getProperty(PROP_PREFIX + key);
  }


  /**
   * Get the properties.
   *
   * @return Properties
   */
  public static Properties getProperties()
  {
    // This is the shared live object holding the prefixed keys, so changes made through it are
    // seen by every accessor here.
    return properties;
  }


  /**
   * Gibt das Konfigurationsverzeichnis des Benutzers zurueck.
   *
   * @return Das Konfigurationsverzeichnis oder <code>null</code>, wenn
   * es nicht ermittelt werden konnte.
   */
  public static File getSettingsDir()
  {
    return settingsDir;
  }


  /**
   * Get settings file.
   *
   * @return File
   */
  public static File getSettingsFile()
  {
    return settingsFile;
  }


  /**
   * Entspricht <code>resourceBundle.getString( key )</code>,
   * allerdings wird im Fehlerfall <code>key</code> zurueckgegeben
   * und keine Ausnahme ausgeloest.
   */
  public static String getText(String key)
  {
    // The key itself is returned when the bundle is not loaded or the key is missing, so the
    // result is never null for a non-null key.
    String rv = key;
    if (resourceBundle != null) {
      try { rv = resourceBundle.getString(key); }
      catch( Exception ex ) { ex.printStackTrace(System.err); }
    }
    return rv;
  }


  /**
   * Hauptprogramm
   *
   * @param args Kommandozeilenparameter
   */
  public static void main(String[] args)
  {
    try {
      // Loaded before the arguments are parsed, because the usage and error messages below depend
      // on getText.
      resourceBundle = ResourceBundle.getBundle("resources.zalvevia");
    } catch( Exception ex ) {
      ex.printStackTrace(System.err);
    }

    boolean  runMem        = false,
             showHelp      = false,
             showVersion   = false;
    String   filename  = null;
    try {
      for (String arg : args) {
        // Options are case-insensitive; a lone "-" or any other option is rejected.
        if( arg.startsWith( "-" ) ) {
          if( arg.equalsIgnoreCase( "-H" ) ) {
            showHelp = true;
          } else if( arg.equalsIgnoreCase( "-R" ) ) {
            runMem = true;
          } else if( arg.equalsIgnoreCase( "-V" ) )
            showVersion = true;
          else {
            throw new ParseException(
                MessageFormat.format( getText( "error.unknown_option" ), arg ), 0 );
          }
        } else {
          // Only one file argument is accepted.
          if( filename != null ) {
            throw new ParseException(
                getText( "error.more_than_one_file_specified" ), 0 );
          }
          filename = arg;
        }
      }

      // einmalige Aktionen ausfuehren
      if( showHelp ) {
        // Help and version exit before the -r check, so "-h -r" prints help instead of an error.
        printVersion( System.out );
        printUsage( System.out );
        System.exit( 0 );
      } else if( showVersion ) {
        printVersion( System.out );
        System.exit( 0 );
      }
      if( runMem && (filename == null) ) {
        throw new ParseException(
            getText( "error.run_flag_without_file" ), 0 );
      }

    } catch( ParseException ex ) {
      printVersion( System.err );
      System.err.println();
      System.err.println( ex.getMessage() );
      printUsage( System.err );
      // Any argument error ends the program before settings or windows are touched.
      System.exit( -1 );
    }

    // Determine the settings directory.
    Exception readErr = null;
    // APPDATA is preferred; otherwise the home directory is used, with a dot-directory on systems
    // whose separator is '/'.
    String s = emptyToNull( System.getenv( "APPDATA" ) );
    if (s != null) {
      settingsDir = new File(s, SETTINGS_DIR);
    } else {
      s = emptyToNull( System.getProperty( "user.home" ) );
      if (s != null) {
        if (File.separatorChar == '/') {
          settingsDir = new File(s, "." + SETTINGS_DIR);
        } else {
          settingsDir = new File(s, SETTINGS_DIR);
        }
      } else {
        if (File.separatorChar == '/') {
          settingsDir = new File(s, "." + SETTINGS_DIR);
        } else {
          settingsDir = new File(s, SETTINGS_DIR);
        }
      }
    }
    // Determine the settings file.
    if (settingsDir != null) {
      settingsFile = new File(settingsDir, SETTINGS_FILE);
      // Determine the file containing the recently used directory path.
      prgPathFile = new File(settingsDir, PRG_PATH_FILE);
    }

    // Config laden
    if( (settingsFile != null) && settingsFile.exists() ) {
      // A missing file is not an error; a read or parse failure is only kept here and reported
      // after the look and feel is set.
      try (InputStream in = new BufferedInputStream(new FileInputStream(settingsFile))) {
        properties.loadFromXML( in );
      }
      catch( Exception ex ) { readErr = ex; }
    }

    // Darstellung an Betriebsumgebung anpassen
    try {
      // Must be set before setLookAndFeel; if the system look and feel cannot be set, the default
      // one stays in use.
      UIManager.put( "swing.boldMetal", Boolean.FALSE );
      UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
    } catch( Exception ex ) {}

    // evtl. Hinweis bei fehlerhafter Konfigurationsdatei
    if( (settingsFile != null) && (readErr != null) ) {
      StringBuilder buf = new StringBuilder( 256 );
      buf.append( settingsFile.getPath() );
      buf.append( ":\n" );
      buf.append( Main.getText( "error.read_settings" ) );
      String msg = emptyToNull( readErr.getMessage() );
      if( msg != null ) {
        buf.append( '\n' );
        buf.append( msg );
      }
      // Raised after the look and feel change so the message uses the chosen appearance.
      UIUtil.fireShowErrorMsg( null, buf.toString() );
    }

    // Hauptfenster erzeugen und sichtbar machen
    final String  initFileName = filename;
    // The lambda needs effectively final copies because filename and runMem are reassigned above.
    final boolean runOnStart = runMem;
    EventQueue.invokeLater( () -> {
      // The main window is created on the event dispatch thread.
      new MainFrm( initFileName, runOnStart ).setVisible( true );
    } );
  }


  /**
   * Setzt die zu einem Eigenschaftsschlüssel zugehörige
   * Konfigurationseigenschaft.
   *
   * @param key   Eigenschaftsschlüssel
   * @param value Eigenschaftswert
   */
  public static void setProperty(String key, boolean value)
  {
    setProperty(key, String.valueOf( value ));
  }


  /**
   * Setzt die zu einem Eigenschaftsschluessel zugehoerige
   * Konfigurationseigenschaft.
   *
   * @param key   Eigenschaftsschluessel
   * @param value Eigenschaftswert
   */
  public static void setProperty(String key, int value)
  {
    setProperty(key, String.valueOf( value ));
  }


  /**
   * Setzt die zu einem Eigenschaftsschlüssel zugehörige
   * Konfigurationseigenschaft.
   *
   * @param key   Eigenschaftsschlüssel
   * @param value Eigenschaftswert
   */
  public static void setProperty(String key, String value)
  {
    // A null value is stored as "", so the property exists afterwards; emptyToNull turns it back
    // into null.
    properties.setProperty(PROP_PREFIX + key, value != null ? value : "");
  }


  private static void printUsage(PrintStream out)
  {
    out.println();
    out.println( getText( "label.cmd_line" ) );
    out.println( "java -jar zalvevia.jar [-h] [-v] [[-r] file]" );
    out.println( "  -h:   " + getText( "option.show_this_help" ) );
    out.println( "  -v:   " + getText( "option.show_prg_version" ) );
    out.println( "  -r:   " + getText( "option.run_prg" ) );
    out.println( "  file: " + getText( "option.file_to_be_opened" ) );
  }


  private static void printVersion(PrintStream out)
  {
    out.println( APPNAME + " " + VERSION );
    out.println( COPYRIGHT );
  }


  private Main()
  {
    // Instanziierung verhindern
  }

}
