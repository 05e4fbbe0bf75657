/*
 * Holds a program position made of a line index, an optional line number and a character index,
 * exposed through getters; toString returns a label built once in the constructor.
 */
package zalvevia.bc;

/**
 * Stack-Eintrag
 */
public class BCStackItem
{
  private int     lineIdx;    
  private Integer lineNum;
  private int     charIdx;
  private String  text;

  public BCStackItem( int lineIdx, Integer lineNum, int charIdx )
  {
    this.lineIdx = lineIdx;      
    this.lineNum = lineNum;
    this.charIdx = charIdx;
    this.text    = "";
    // A null, zero or negative line number keeps the label empty, while 120 becomes "(120)".
    if( lineNum != null ) {
      if( lineNum.intValue() > 0 ) {
        this.text = String.format( "(%d)", lineNum );
      }
    }
  }
    
  public Integer getBCLineNumber()
  {
    return this.lineNum;
  }

  public int getCharIndex()
  {
    return this.charIdx;
  }
  
  public int getLineIndex()
  {
    return this.lineIdx;
  }
    
  @Override
  public String toString()
  {
    return this.text;
  }
}
