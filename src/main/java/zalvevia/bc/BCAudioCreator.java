package zalvevia.bc;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import zalvevia.Main;
import zalvevia.etc.ExtByteArrayOutputStream;
import zalvevia.etc.IOUtil;

/**
 * Klasse zum Erzeugen von WAV-Dateien zur Ausgabe eines Programms
 * oder Datenblocks auf Audiodateitraeger.
 */
public class BCAudioCreator
{
  /** Maximum value for a sample. */
  private static final int SAMPLE_HIGH_VALUE = 224;


  private int sampleRate;
  private int bit1halfWaveSamples;


  /**
   * Initialize the object.
   *
   * @param sampleRate Sample rate of the signal
   */
  public BCAudioCreator( int sampleRate )
  {
    this.sampleRate        = sampleRate;
    // Integer division: 48000 Hz gives 10 samples per half wave, while 44100 Hz gives 9 instead of
    // 9.19, so the signal runs slightly fast.
    this.bit1halfWaveSamples = sampleRate / 4800;
  }


  /**
   * Write a memory data block into a WAV file.
   *
   * @param wavFile destination file
   * @param in      Memory input stream
   */
  public void writeDataWAV(File wavFile, InputStream in) throws IOException
  {
    ByteArrayOutputStream pcmBuf = new ByteArrayOutputStream( 16384 );
    boolean has = false;
    int num = 0;
    // Each call consumes up to 1024 bytes and numbers its block from 0. For 1500 bytes, two blocks
    // are written; a length that is an exact multiple of 1024 adds no empty block.
    while( writeBlock( pcmBuf, 1, num++, in, 1024 ) ) {
      has = true;
    }
    if( !has ) {
      throw new IOException( Main.getText( "error.no_content_to_save" ) );
    }
    writeWAV( wavFile, pcmBuf );
  }


  /**
   * Write a program in text format into a WAV file.
   * The program has to be available as a text,
   * since it has been formatted before.
   *
   * @param wavFile destination file
   * @param text    Program text
   */
  public void writeProgramWAV(File wavFile, String text) throws IOException
  {
    ExtByteArrayOutputStream buf = new ExtByteArrayOutputStream( 16384 );
    if( text != null ) {
      BufferedReader reader = new BufferedReader( new StringReader( text ) );
      try {
        for( String line = reader.readLine(); line != null;
             line = reader.readLine() )
        {
          boolean stored = false;
          for( int i = 0, n = line.length(); i < n; i++ ) {
            char ch = line.charAt( i );
            // Only characters 0x04..0xFF are kept, so lower control codes and characters beyond
            // one byte are dropped.
            if( (ch >= 0x04) && (ch <= 0xFF) ) {
              buf.write( ch );
              stored = true;
            }
          }
          // A line with no kept characters gets no 0x0D, so empty lines disappear. Every other
          // line ends in 0x0D whatever separator the text used.
          if( stored ) {
            buf.write( 0x0D );
          }
        }
      }
      finally {
        reader.close();
      }
    }
    if( buf.size() == 0 ) {
      throw new IOException( Main.getText( "error.no_content_to_save" ) );
    }
    ByteArrayOutputStream pcmBuf = new ByteArrayOutputStream( 16384 );
    // byteCount equals the data size, so the program goes into one unnumbered block without
    // padding.
    writeBlock( pcmBuf, 2, -1, buf.createInputStream(), buf.size() );
    writeWAV( wavFile, pcmBuf );
  }


	/*--------------------------- private ---------------------------*/

  private static void writeASCII(OutputStream out, String text)
      throws IOException
  {
    for( int i = 0, n = text.length(); i < n; i++ ) {
      out.write( text.charAt( i ) );
    }
  }


  private void writeBit(OutputStream out, boolean bit) throws IOException
  {
    if( bit ) {
      // Both bit values last four half-wave units: 40 samples at 48000 Hz, which is 1200 bits per
      // second.
      writeSamples( out, bit1halfWaveSamples, false );
      writeSamples( out, bit1halfWaveSamples, true );
      writeSamples( out, bit1halfWaveSamples, false );
      writeSamples( out, bit1halfWaveSamples, true );
    } else {
      writeSamples( out, bit1halfWaveSamples * 2, false );
      writeSamples( out, bit1halfWaveSamples * 2, true );
    }
  }


  private void writeByte(OutputStream out, int ch) throws IOException
  {
    // 11 bits per byte: a 0 start bit, eight data bits with the least significant bit first, and
    // two 1 stop bits.
    writeBit( out, false );
    for( int i = 0; i < 8; i++ ) {
      writeBit( out, (ch & 0x01) != 0 );
      ch >>= 1;
    }
    writeBit( out, true );
    writeBit( out, true );
  }


  /**
   * Write a block to the PCM data buffer.
   *
   * @param pcmBuf    a buffer to receive PCM (unsigned 8 bit) data
   * @param blkType   The block type (1 = Memory Data, 2 = Program)
   * @param blkNum    block number or <code>-1</code> for no block number
   * @param in        data input stream
   * @param byteCount count of bytes that are to be stored
   * @return <code>true</code> wenn der gewuenschte Block erzeugt werden konnte,
   * <code>false</code> wenn kein Block mehr ausgegeben wurde.
   */
  private boolean writeBlock(OutputStream pcmBuf, int blkType, int blkNum,
                             InputStream in, int byteCount)
      throws IOException
  {
    boolean rv = false;

    // 1. byte read for checking whether the stream contains any data
    int firstByte = in.read();
    // End of stream before the first byte writes nothing and returns false; this ends the loop in
    // writeDataWAV.
    if( firstByte >= 0 ) {
      // Leader
      for( int i = 0; i < 6000; i++ ) {
        // 6000 one-bits last 5 seconds at 48000 Hz.
        writeBit( pcmBuf, true );
      }

      // block type
      int b  = blkType ^ 0x80;
      int cs = b;            // init XOR
      // Every byte in the block is XORed with 0x80, and cs accumulates the XOR of all transmitted
      // bytes up to the end marker.
      writeByte( pcmBuf, b );

      // block number
      if( blkNum >= 0 ) {
        b = blkNum ^ 0x80;
        cs ^= b;
        // Only the low 8 bits of a block number are written.
        writeByte( pcmBuf, b );
      }

      // first data byte
      b  = firstByte ^ 0x80;
      cs ^= b;
      writeByte( pcmBuf, b );

      // write data, at most byteCount bytes per block
      --byteCount;
      // No further read once byteCount bytes are consumed, so the rest of the stream is left for
      // the next block.
      b = (byteCount > 0) ? in.read() : -1;
      while( b >= 0 ) {
        b = b ^ 0x80;
        cs ^= b;
        writeByte( pcmBuf, b );
        --byteCount;
        b = (byteCount > 0) ? in.read() : -1;
      }

      // write constant padding
      int pad = 0x84;
      // Fills a short block up to exactly byteCount data bytes: 476 remaining bytes get 548 pad
      // bytes.
      while( byteCount > 0 ) {
        cs ^= pad;
        writeByte( pcmBuf, pad );
        --byteCount;
      }

      // block end
      b = 0x83;
      cs ^= b;
      writeByte( pcmBuf, b );

      // write check sum
      writeByte( pcmBuf, cs );

      // Trailer
      for( int i = 0; i < 1200; i++ ) {
        writeBit( pcmBuf, true );
      }

      // 1 second silence
      for( int i = 0; i < this.sampleRate; i++ ) {
        pcmBuf.write( 0 );
      }

      rv = true;
    }
    return  rv;
  }


  private static void writeInt2LE(OutputStream out, int value)
      throws IOException
  {
    out.write( value & 0xFF );
    // Little-endian: 0x1234 is written as 0x34, 0x12.
    out.write( (value >> 8) & 0xFF );
  }


  private static void writeInt4LE(OutputStream out, long value)
      throws IOException
  {
    writeInt2LE( out, (int) value );
    writeInt2LE( out, (int) (value >> 16) );
  }


  private void writeSamples(OutputStream out, int count, boolean highHalf)
      throws IOException
  {
    int v = highHalf ? SAMPLE_HIGH_VALUE : 0;
    for( int i = 0; i < count; i++ ) {
      out.write( v );
    }
  }


  private void writeWAV(File destFile, ByteArrayOutputStream pcmBuf)
      throws IOException
  {
    BufferedOutputStream out = null;
    try {
      out     = new BufferedOutputStream( new FileOutputStream( destFile ) );
      int pcmBytes = pcmBuf.size();

      // RIFF
      writeASCII( out, "RIFF" );
      // 36 = 4 bytes "WAVE" + 8-byte fmt header + 16 fmt bytes + 8-byte data header.
      writeInt4LE( out, pcmBytes + 36 );
      writeASCII( out, "WAVE" );

      // fmt chunk
      writeASCII( out, "fmt " );
      writeInt4LE( out, 16 );         // chunk size
      writeInt2LE( out, 1 );         // PCM format
      writeInt2LE( out, 1 );         // mono
      writeInt4LE( out, this.sampleRate );
      // The byte rate equals the sample rate because each mono 8-bit frame is one byte.
      writeInt4LE( out, this.sampleRate ); // 1 Byte / 1 Frame * Sample Rate
      writeInt2LE( out, 1 );         // 1 Byte / 1 Frame
      writeInt2LE( out, 8 );         // 8 Bit

      // data chunk
      writeASCII( out, "data" );
      writeInt4LE( out, pcmBytes );
      pcmBuf.writeTo( out );

      // write output file.
      out.close();
      // Cleared after a successful close so close errors propagate, while an earlier failure still
      // closes the stream in finally.
      out = null;
    }
    finally {
      IOUtil.closeSilently( out );
    }
  }
}
