package zalvevia.bc;

/**
 * Eine Zeile des Programmtextes
 */
public class SourceLine
{
  private int     lineNum;
  private String  text;
  /**
   * Null when the text line carries no BASICODE line number.
   */
  private Integer bcLineNum;
  /**
   * Offset in the line text where the first instruction begins, after any line number.
   */
  private int     firstInstrIdx;

  /**
   * @param lineNum       Zeilennummer im Text, beginnend mit 1
   * @param text          Text der Zeile
   * @param bcLineNum     BASICODE-Zeilennummer oder <code>null</code>
   * @param firstInstrIdx Index der ersten Anweisung im Text
   */
  public SourceLine( int lineNum, String text, Integer bcLineNum, int firstInstrIdx )
  {
    this.lineNum       = lineNum;
    this.text          = text;
    this.bcLineNum     = bcLineNum;
    this.firstInstrIdx = firstInstrIdx;
  }

  public Integer getBCLineNumber()
  {
    return this.bcLineNum;
  }

  public int getFirstInstructionIndex()
  {
    return this.firstInstrIdx;
  }

  public String getLineText()
  {
    return this.text;
  }
}
