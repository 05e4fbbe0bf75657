/*
 * A small dialog with a spinner for the font size of the program listing; the static getFontSize
 * reads that size from the properties and falls back to 10. OK writes the spinner value back to
 * the properties and closes, while Cancel or the window close button discards it. The constructor
 * is private, so dialogs are made only through open, which builds a new one on each call; it is
 * disposed when closed.
 */
package zalvevia.ui;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import zalvevia.Main;

/**
 * Dialog der Druckoptionen: Schriftgröße der Programmliste.
 * OK übernimmt den Wert in die Eigenschaften, Abbrechen nicht.
 */
public class PrintOptionsDlg extends JDialog implements ActionListener
{
	/** Properties-Schlüssel: Schriftgröße der Programmliste */
	private static final String PROP_FONT_SIZE = "print.font_size";

	/**
	 * Returned by getFontSize when Main.getIntProperty finds no value under the key.
	 */
	private static final int DEFAULT_FONT_SIZE = 10;

	private JSpinner spinnerFontSize;
	private JButton btnOK;
	private JButton btnCancel;


	/**
	 * Schriftgröße der Programmliste
	 * @return Schriftgröße in Punkt
	 */
	public static int getFontSize()
	{
		return Main.getIntProperty( PROP_FONT_SIZE, DEFAULT_FONT_SIZE );
	}


	/**
	 * Öffnet den Dialog.
	 * @param owner	Übergeordnetes Fenster
	 * @param modal	true, Dialog blockiert bis zum Schließen
	 */
	public static void open( Frame owner, boolean modal )
	{
		PrintOptionsDlg dlg = new PrintOptionsDlg( owner, modal );
		// With modal true, this call returns only after the dialog is closed.
		dlg.setVisible( true );
	}


	/*
	 * Ereignismethoden des Interface ActionListener
	 */

	@Override
	public void actionPerformed( ActionEvent e )
	{
		Object o = e.getSource();
		if( o == this.btnOK ) {
			// The cast holds because a SpinnerNumberModel built from int arguments keeps Integer
			// values.
			Main.setProperty( PROP_FONT_SIZE, (Integer) this.spinnerFontSize.getValue() );
			this.doClose();
		} else if( o == this.btnCancel ) {
			this.doClose();
		}
	}


	/*
	 * private Methoden
	 */

	private PrintOptionsDlg( Frame owner, boolean modal )
	{
		super( owner, Main.getText( "title.print_options" ), modal );
		this.setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		this.setLayout( new GridBagLayout() );

		GridBagConstraints gbc = new GridBagConstraints(
						0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets( 10, 10, 5, 5 ),
						0, 0 );
		this.add( new JLabel( Main.getText( "label.font_size" ) ), gbc );

		this.spinnerFontSize = new JSpinner(
				new SpinnerNumberModel( getFontSize(), 6, 24, 1 ) );
		// The same constraints object is reused, so the spinner sits in column 1 with a right
		// inset of 10 where the label had 5.
		gbc.insets.right = 10;
		gbc.gridx++;
		this.add( this.spinnerFontSize, gbc );

		JPanel panelBtn = new JPanel( new GridLayout( 1, 2, 5, 5 ) );
		this.btnOK = new JButton( Main.getText( "action.ok" ) );
		this.btnOK.addActionListener( this );
		panelBtn.add( this.btnOK );

		this.btnCancel = new JButton( Main.getText( "action.cancel" ) );
		this.btnCancel.addActionListener( this );
		panelBtn.add( this.btnCancel );

		// The button row goes into grid row 1, spans both columns and is centered.
		gbc.anchor    = GridBagConstraints.CENTER;
		gbc.insets    = new Insets( 10, 10, 10, 10 );
		gbc.gridwidth = 2;
		gbc.gridx     = 0;
		gbc.gridy++;
		this.add( panelBtn, gbc );

		// Enter in the dialog triggers OK and saves the value.
		this.getRootPane().setDefaultButton( this.btnOK );
		this.pack();
		this.setResizable( false );
		// pack runs before centering, so the final size is known when the position is worked out.
		UIUtil.setParentCentered( this );
	}


	private void doClose()
	{
		this.setVisible( false );
		this.dispose();
	}
}
