package zalvevia.bc;

/**
 * Stack-Eintrag eines GOSUB-Aufrufs
 */
public class GosubStackItem extends BCStackItem
{
  private int bcLineNum;

  /**
   * @param bcLineNum Ziel-Zeilennummer des GOSUB
   * @param pos       Position nach der GOSUB-Anweisung
   */
  public GosubStackItem( int bcLineNum, BCStackItem pos )
  {
    // The inherited position is where execution continues after RETURN; bcLineNum only records the
    // call target for display.
    super( pos.getLineIndex(), pos.getBCLineNumber(), pos.getCharIndex() );
    this.bcLineNum = bcLineNum;
  }

  public int getGosubLineNumber()
  {
    return this.bcLineNum;
  }

  @Override
  public String toString()
  {
    return "GOSUB " + this.bcLineNum + " " + super.toString();
  }
}
