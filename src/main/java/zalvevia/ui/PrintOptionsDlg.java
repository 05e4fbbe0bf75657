package zalvevia.ui;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Dialog der Druckoptionen
 */
public class PrintOptionsDlg extends JDialog
{
	public static void open( Frame owner, boolean forListing )
	{
	}


	private PrintOptionsDlg( Frame owner )
	{
		super( owner );
	}
}
