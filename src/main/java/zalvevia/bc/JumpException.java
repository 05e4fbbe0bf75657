package zalvevia.bc;

/**
 * Fortsetzung an einer gemerkten Position (RETURN, NEXT)
 */
public class JumpException extends Exception
{
  private int lineIdx;
  private int charIdx;

  /**
   * @param lineIdx Index der Zeile
   * @param charIdx Index des Zeichens in der Zeile
   */
  public JumpException( int lineIdx, int charIdx )
  {
    super( "JUMP" );
    // Both values address the loaded lines and a position within one, not BASICODE line numbers.
    this.lineIdx = lineIdx;
    this.charIdx = charIdx;
  }

  public int getCharIndex()
  {
    return this.charIdx;
  }

  public int getLineIndex()
  {
    return this.lineIdx;
  }
}
