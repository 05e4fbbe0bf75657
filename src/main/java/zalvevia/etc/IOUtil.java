package zalvevia.etc;

import java.io.Closeable;
import java.io.IOException;

/**
 * Hilfsfunktionen fuer die Ein- und Ausgabe
 */
public class IOUtil
{
  /**
   * Schliesst ein Objekt und ignoriert dabei auftretende Fehler.
   *
   * @param stream zu schliessendes Objekt, darf <code>null</code> sein
   */
  public static void closeSilently( Closeable stream )
  {
    if( stream != null ) {
      try {
        // IOException is swallowed; runtime exceptions from close still propagate.
        stream.close();
      }
      catch( IOException ex ) {}
    }
  }


  private IOUtil()
  {
    // Instanziierung verhindern
  }
}
