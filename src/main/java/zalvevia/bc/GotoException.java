package zalvevia.bc;

/**
 * Sprung zu einer BASICODE-Zeile
 */
public class GotoException extends Exception
{
  private int bcLineNum;
  private int index;

  /**
   * @param bcLineNum Ziel-Zeilennummer
   * @param index     Position im Quelltext fuer Fehlermeldungen
   */
  public GotoException( int bcLineNum, int index )
  {
    super( "GOTO " + bcLineNum );
    this.bcLineNum = bcLineNum;
    // index is a text position used for error messages, not a line index.
    this.index     = index;
  }

  public int getBCLineNumber()
  {
    return this.bcLineNum;
  }

  public int getIndex()
  {
    return this.index;
  }
}
