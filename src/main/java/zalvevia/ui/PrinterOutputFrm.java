package zalvevia.ui;

import java.util.Map;

import javax.swing.JFrame;

/**
 * Fenster der Druckerausgabe des BASICODE-Programms
 */
public class PrinterOutputFrm extends JFrame
{
	private Map<Integer,Object> printDocs;


	public PrinterOutputFrm( Map<Integer,Object> printDocs )
	{
		this.printDocs = printDocs;
	}


	public void doClose()
	{
		this.setVisible( false );
		this.dispose();
	}


	public void printDocAdded( int docNum )
	{
	}


	public void printDocChanged( int docNum )
	{
	}
}
