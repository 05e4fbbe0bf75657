/*
 * Holds one variable's declaration text and a display string for its value, fixed at construction
 * by toValueString. Instances sort by declaration text alone.
 */
package zalvevia.ui;

public class VarView implements Comparable<VarView> {

	private String declText;
	private String valueView;

	public VarView (String declText, Object value) {
		this.declText = declText;
		this.valueView = VarView.toValueString (value);
	}

	public String getDeclarationText () {
		return (this.declText);
	}

	public String getValueView () {
		return (this.valueView);
	}

	/**
	 * A null value, or a null toString result, gives an empty string. Numbers keep their toString
	 * unchanged. Other values are escaped and cut at 100 source characters, so a 150-character
	 * text shows its first 100 followed by "...".
	 */
	public static String toValueString (Object val) {
		String pValue = null;
		if (val != null) {
			pValue = val.toString ();
			if ((pValue != null) && !(val instanceof Number)) {
				int nLen = pValue.length ();
				if (nLen > 0) {
					StringBuilder buffer = new StringBuilder (128);
					for (int i = 0; i < nLen; i++) {
						// truncate long texts
						if (i >= 100) {
							buffer.append ("...");
							break;
						}
						// control and undefined characters are shown as escape sequences
						char ch0 = pValue.charAt (i);
						switch (ch0) {
						case 0:
							buffer.append("\\0");
							break;
						case '\r':
							buffer.append("\\r");
							break;
						case '\n':
							buffer.append("\\n");
							break;
						case '\t':
							buffer.append("\\t");
							break;
						default:
							if (Character.isDefined(ch0)) {
								buffer.append(ch0);
							} else {
								buffer.append(String.format("\\u%04X", (int) ch0));
							}
							break;
						}
					}
					pValue = buffer.toString ();
				}
			}
		}
		if (pValue == null) {
			pValue = "";
		}
		return (pValue);
	}

	@Override
	public int compareTo (VarView another) {
		// Both declaration texts must be non-null, since String.compareTo is called on them
		// directly.
		int result = this.declText.compareTo (another.declText);
		return (result);
	}
}
