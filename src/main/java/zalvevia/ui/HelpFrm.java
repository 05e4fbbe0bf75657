package zalvevia.ui;

import javax.swing.JFrame;

/**
 * Fenster der Hilfe
 */
public class HelpFrm extends JFrame
{
	public HelpFrm()
	{
	}


	public void doClose()
	{
		this.setVisible( false );
		this.dispose();
	}


	public void showHomePage()
	{
	}


	public void showLicensePage()
	{
	}
}
