package zalvevia.etc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * ByteArrayOutputStream, dessen bisher geschriebene Bytes
 * ohne Kopie als InputStream gelesen werden koennen.
 */
public class ExtByteArrayOutputStream extends ByteArrayOutputStream
{
  public ExtByteArrayOutputStream( int size )
  {
    super( size );
  }


  /**
   * Liefert einen InputStream ueber die bisher geschriebenen Bytes.
   *
   * @return InputStream
   */
  public synchronized InputStream createInputStream()
  {
    // Synchronized like the write methods so buf and count agree; the stream shares buf and covers
    // only the bytes written so far.
    return new ByteArrayInputStream( this.buf, 0, this.count );
  }
}
