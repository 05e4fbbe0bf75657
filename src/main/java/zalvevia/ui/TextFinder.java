package zalvevia.ui;

import javax.swing.text.JTextComponent;

/**
 * Suchen und Ersetzen in Textkomponenten
 */
public class TextFinder
{
	private String searchText = null;
	private String replaceText = null;


	public void findNext( JTextComponent comp )
	{
	}


	public void findPrev( JTextComponent comp )
	{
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


	public void openFindDlg( JTextComponent comp )
	{
	}
}
