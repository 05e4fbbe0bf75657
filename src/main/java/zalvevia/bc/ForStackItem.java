package zalvevia.bc;

import java.util.List;

/**
 * Stack-Eintrag einer FOR-Schleife
 */
public class ForStackItem extends BCStackItem
{
  private String       var;
  private List<Number> indices;
  private Number       top;
  private Number       step;

  /**
   * @param var     Name der Schleifenvariable
   * @param indices Indizes der Schleifenvariable oder <code>null</code>
   * @param top     Endwert
   * @param step    Schrittweite
   * @param pos     Position nach der FOR-Anweisung
   */
  public ForStackItem(
                String       var,
                List<Number> indices,
                Number       top,
                Number       step,
                BCStackItem  pos )
  {
    // Only the resume position is taken from pos; the loop state lives in the fields below.
    super( pos.getLineIndex(), pos.getBCLineNumber(), pos.getCharIndex() );
    this.var     = var;
    // Null for a simple variable; otherwise the element indices of an array used as loop variable.
    this.indices = indices;
    this.top     = top;
    this.step    = step;
  }

  public List<Number> getIndices()
  {
    return this.indices;
  }

  public Number getStep()
  {
    return this.step;
  }

  public Number getTop()
  {
    return this.top;
  }

  public String getVarName()
  {
    return this.var;
  }

  @Override
  public String toString()
  {
    return "FOR " + this.var + " " + super.toString();
  }
}
