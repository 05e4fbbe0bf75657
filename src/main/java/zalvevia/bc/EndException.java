package zalvevia.bc;

/**
 * Ende des BASICODE-Programms
 */
public class EndException extends Exception
{
  public EndException()
  {
    // The message is fixed; callers react to the type, not the text.
    super( "END" );
  }
}
