package zalvevia.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import zalvevia.bc.BCRuntime;

/**
 * Debugger: Programmtext, Variablen, Stack und noch nicht gelesene DATA-Werte
 */
public class DebugFld extends JPanel
{
	/**
	 * Debug-Aktionen
	 */
	public enum DebugAction { RUN, STOP, STEP_OVER, STEP_INTO, STEP_UP }


	private MainFrm mainFrm;
	private JTextArea textArea;


	public DebugFld( MainFrm mainFrm )
	{
		super( new BorderLayout( 0, 0 ) );
		this.mainFrm = mainFrm;
		this.textArea = new JTextArea();
		this.textArea.setEditable( false );
		this.add( this.textArea, BorderLayout.CENTER );
	}


	public void doAddBreakpoint()
	{
	}


	/**
	 * Wird vom Programm-Thread aufgerufen, wenn das Programm
	 * vor einer Anweisung angehalten wurde.
	 * @param lineIdx	Index der Zeile
	 * @param charIdx	Index der Anweisung in der Zeile
	 */
	public void fireDebugPaused( int lineIdx, int charIdx )
	{
	}


	public void fireSetCurDebugDataVisible( boolean visible, boolean paused )
	{
	}


	public JTextArea getTextArea()
	{
		return this.textArea;
	}


	public boolean hasBreakpoints()
	{
		return false;
	}


	/**
	 * Prüft, ob auf der Zeile ein Haltepunkt liegt.
	 * Wird vom Programm-Thread aufgerufen.
	 * @param lineIdx Index der Zeile
	 * @return true, wenn auf der Zeile ein Haltepunkt liegt
	 */
	public boolean isBreakpoint( int lineIdx )
	{
		return false;
	}


	public void removeAllBreakpoints()
	{
	}


	public void setData( String prgText, BCRuntime bcRuntime )
	{
	}


	public void setDebugAction( DebugAction action )
	{
	}
}
