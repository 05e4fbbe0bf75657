/*
 * Keeps the last search and replace text across calls and looks for exact matches of the search
 * text in a component's whole text, wrapping at either end. openFindDlg asks for both texts and
 * starts a forward search, and findNext and findPrev repeat it. select either marks the match and
 * focuses the component or reports that nothing was found.
 */
package zalvevia.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import zalvevia.Main;

/**
 * Suchen und Ersetzen in Textkomponenten
 */
public class TextFinder
{
	private String searchText = null;
	private String replaceText = null;


	/**
	 * Sucht ab dem Textcursor vorwärts, am Ende geht es vorne weiter.
	 * @param comp Textkomponente
	 */
	public void findNext( JTextComponent comp )
	{
		if( this.hasSearchText() ) {
			String text = comp.getText();
			// Starting at the selection end skips the current match; e.g. in "A A A" with 0..1
			// selected, the next hit is at 2. Without a further hit, the search restarts at 0.
			int    idx  = text.indexOf( this.searchText, comp.getSelectionEnd() );
			if( idx < 0 ) {
				idx = text.indexOf( this.searchText );
			}
			this.select( comp, idx );
		}
	}


	/**
	 * Sucht vor der Markierung rückwärts, am Anfang geht es hinten weiter.
	 * @param comp Textkomponente
	 */
	public void findPrev( JTextComponent comp )
	{
		if( this.hasSearchText() ) {
			String text = comp.getText();
			// Looking for a match starting at or before the character just before the selection
			// skips the current one; with the selection at 0, pos is -1 and the search wraps to
			// the last match.
			int    pos  = comp.getSelectionStart() - 1;
			int    idx  = pos >= 0 ? text.lastIndexOf( this.searchText, pos ) : -1;
			if( idx < 0 ) {
				idx = text.lastIndexOf( this.searchText );
			}
			this.select( comp, idx );
		}
	}


	public String getReplaceText()
	{
		return this.replaceText;
	}


	public boolean hasReplaceText()
	{
		return (this.replaceText != null) && !this.replaceText.isEmpty();
	}


	public boolean hasSearchText()
	{
		return (this.searchText != null) && !this.searchText.isEmpty();
	}


	/**
	 * Fragt Such- und Ersatztext ab und sucht bei OK ab dem Textcursor.
	 * @param comp Textkomponente
	 */
	public void openFindDlg( JTextComponent comp )
	{
		// The fields start with the previous texts, and selecting all lets new input replace the
		// old search text.
		JTextField fldSearch  = new JTextField( this.searchText, 20 );
		JTextField fldReplace = new JTextField( this.replaceText, 20 );
		fldSearch.selectAll();

		JPanel panel = new JPanel( new GridBagLayout() );
		GridBagConstraints gbc = new GridBagConstraints(
						0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets( 5, 5, 5, 5 ),
						0, 0 );
		panel.add( new JLabel( Main.getText( "label.find_text" ) ), gbc );
		gbc.gridy++;
		panel.add( new JLabel( Main.getText( "label.replace_text" ) ), gbc );
		gbc.fill    = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridx   = 1;
		gbc.gridy   = 0;
		panel.add( fldSearch, gbc );
		gbc.gridy++;
		panel.add( fldReplace, gbc );

		// Eingabefokus ins Suchfeld, OK bleibt Standardknopf
		JOptionPane pane = new JOptionPane(
						panel,
						JOptionPane.PLAIN_MESSAGE,
						JOptionPane.OK_CANCEL_OPTION )
		{
			@Override
			public void selectInitialValue()
			{
				// The superclass handling runs first, so the move to the search field is the last
				// focus request.
				super.selectInitialValue();
				fldSearch.requestFocusInWindow();
			}
		};
		JDialog dlg = pane.createDialog( comp, Main.getText( "title.find" ) );
		dlg.setVisible( true );
		dlg.dispose();

		// getValue is null or uninitialized when the dialog closes without a button, so only an
		// explicit OK stores the texts and searches.
		if( Integer.valueOf( JOptionPane.OK_OPTION ).equals( pane.getValue() ) ) {
			this.searchText  = fldSearch.getText();
			this.replaceText = fldReplace.getText();
			this.findNext( comp );
		}
	}


	/*
	 * private Hilfsmethoden
	 */

	private void select( JTextComponent comp, int idx )
	{
		if( idx >= 0 ) {
			comp.requestFocus();
			comp.select( idx, idx + this.searchText.length() );
		} else {
			JOptionPane.showMessageDialog(
					comp,
					MessageFormat.format( Main.getText( "text.not_found" ), this.searchText ),
					Main.getText( "title.find" ),
					JOptionPane.INFORMATION_MESSAGE );
		}
	}
}
