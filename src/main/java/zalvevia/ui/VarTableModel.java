/*
 * Supplies a read-only two-column Swing table of variables, with declaration text in column 0 and
 * value text in column 1, drawn from a list of VarView rows. setRows swaps in a whole new list and
 * clear drops it. Each fires a full data-changed event so the table re-reads the row count and
 * every cell. A null list shows as zero rows.
 */
package zalvevia.ui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import zalvevia.Main;

public class VarTableModel extends AbstractTableModel {
	
	/**
	 * Header texts are looked up once, when the model is built, and reused for every header paint.
	 */
	private String colName0 = Main.getText ("title.table.var_decl");
	private String colName1 = Main.getText ("title.table.var_value");
	private List<VarView> rows = null;
	
	/**
	 * The list is kept by reference, so later changes to it show only after the next change event.
	 */
	public void setRows (List<VarView> rows) {
		this.rows = rows;
		this.fireTableDataChanged ();
	}

	public void clear (boolean bWithFollw) {
		this.rows = null;
		this.fireTableDataChanged ();
	}

	@Override
	public Class<?> getColumnClass (int col) {
		Class<?> cls;
		switch (col) {
		default:
			cls = Object.class;
			break;
		case 0:
		case 1:
			cls = String.class;
			break;
		}
		return (cls);
	}

	@Override
	public int getColumnCount () {
		return (2);
	}

	@Override
	public String getColumnName (int col) {
		String value;
		switch (col) {
		default:
			value = "";
			break;
		case 0:
			value = this.colName0;
			break;
		case 1:
			value = this.colName1;
			break;
		}
		return (value);
	}

	@Override
	public int getRowCount () {
		int nLen = 0;
		// Reading the field once lets the null check and the size come from the same list even if
		// setRows replaces it in between.
		List<VarView> rows = this.rows;
		if (rows != null) {
			nLen = rows.size ();
		}
		return (nLen);
	}

	@Override
	public Object getValueAt (int row, int col) {
		String value = null;
		List<VarView> rows = this.rows;
		// An index out of range, or a null entry in the list, yields a null cell instead of an
		// exception.
		if ((rows != null) && (row >= 0) && (row < rows.size ()) && (col >= 0) && (col < 2)) {
			VarView view = rows.get (row);
			if (view != null) {
				switch (col) {
				default:
					break;
				case 0:
					value = view.getDeclarationText ();
					break;
				case 1:
					value = view.getValueView ();
					break;
				}
			}
		}
		return (value);
	}

	@Override
	public boolean isCellEditable (int row, int col) {
		return (false);
	}
}
