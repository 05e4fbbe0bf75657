/*
 * Shows the program text of a BASICODE run in a read-only text area, next to panels for variables,
 * stack entries and not yet read DATA values, and marks the current instruction in yellow and
 * breakpoint lines in red. The methods documented as called by the program thread
 * (fireDebugPaused, fireSetCurDebugDataVisible, isBreakpoint) either only read the breakpoint set
 * or pass their work to the event thread with invokeLater. There, showCurState pulls variables,
 * stack and DATA values from the bound runtime. setData binds a runtime and text, and releases the
 * previous runtime; setDebugAction forwards to whichever runtime is bound. The highlight tags of
 * both kinds of marks are kept so they can be removed or put back on top.
 */
package zalvevia.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import zalvevia.Main;
import zalvevia.bc.BCRuntime;
import zalvevia.bc.BCStackItem;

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
	/**
	 * Each method copies this into a local before its null check, so one check covers all the
	 * calls that follow; volatile lets a later setData be seen by every thread.
	 */
	private volatile BCRuntime bcRuntime;
	private JTextArea textArea;
	private VarTableModel varTableModel;
	private DefaultListModel<BCStackItem> stackModel;
	private JTextField dataFld;
	private Highlighter.HighlightPainter curPainter;
	private Highlighter.HighlightPainter bpPainter;
	/**
	 * Tag of the current-instruction highlight, or null when none is shown; curStart and curEnd
	 * hold its range so doAddBreakpoint can paint it again on top.
	 */
	private Object curHighlight;
	private int curStart;
	private int curEnd;

	// Haltepunkte: Zeilenindex, threadsicher
	private Set<Integer> breakpoints;
	/**
	 * Maps a breakpoint line index to its highlight tag, so removeAllBreakpoints removes exactly
	 * these marks and leaves the current one.
	 */
	private Map<Integer,Object> bpHighlights;


	public DebugFld( MainFrm mainFrm )
	{
		super( new BorderLayout( 0, 0 ) );
		this.mainFrm       = mainFrm;
		this.bcRuntime     = null;
		this.curHighlight  = null;
		// A concurrent set, because isBreakpoint reads it from the program thread while
		// doAddBreakpoint and removeAllBreakpoints change it.
		this.breakpoints   = ConcurrentHashMap.newKeySet();
		this.bpHighlights  = new HashMap<>();
		this.curPainter    = new DefaultHighlighter.DefaultHighlightPainter(
							new Color( 255, 255, 120 ) );
		this.bpPainter     = new DefaultHighlighter.DefaultHighlightPainter(
							new Color( 255, 170, 170 ) );

		// links: Programmtext
		this.textArea = new JTextArea( 25, 50 );
		this.textArea.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 13 ) );
		this.textArea.setEditable( false );
		// Caret moves are reported to the main frame, including the ones markInstruction makes.
		this.textArea.addCaretListener( mainFrm );
		// Markierungen in der Reihenfolge des Hinzufügens zeichnen,
		// die zuletzt hinzugefügte obenauf
		((DefaultHighlighter) this.textArea.getHighlighter()).setDrawsLayeredHighlights( false );

		// rechts: Variablen, Stack, DATA
		this.varTableModel = new VarTableModel();
		JTable varTable    = new JTable( this.varTableModel );
		varTable.getTableHeader().setReorderingAllowed( false );
		JScrollPane spVars = new JScrollPane( varTable );
		spVars.setBorder( BorderFactory.createTitledBorder(
					Main.getText( "title.area.vars" ) ) );

		this.stackModel = new DefaultListModel<>();
		JScrollPane spStack = new JScrollPane( new JList<>( this.stackModel ) );
		spStack.setBorder( BorderFactory.createTitledBorder(
					Main.getText( "title.area.stack" ) ) );

		this.dataFld = new JTextField();
		this.dataFld.setEditable( false );
		JPanel panelData = new JPanel( new BorderLayout( 0, 0 ) );
		panelData.setBorder( BorderFactory.createTitledBorder(
					Main.getText( "title.area.data" ) ) );
		panelData.add( this.dataFld, BorderLayout.CENTER );

		JSplitPane splitVarsStack = new JSplitPane(
						JSplitPane.VERTICAL_SPLIT,
						true,
						spVars,
						spStack );
		// The variables table gets 70% of extra height and the stack list gets 30%.
		splitVarsStack.setResizeWeight( 0.7 );

		JPanel panelRight = new JPanel( new BorderLayout( 0, 0 ) );
		panelRight.add( splitVarsStack, BorderLayout.CENTER );
		panelRight.add( panelData, BorderLayout.SOUTH );

		JSplitPane splitPane = new JSplitPane(
						JSplitPane.HORIZONTAL_SPLIT,
						true,
						new JScrollPane( this.textArea ),
						panelRight );
		splitPane.setResizeWeight( 0.6 );
		this.add( splitPane, BorderLayout.CENTER );

		// F6 und F8 nicht von den JSplitPanes verbrauchen lassen,
		// sondern den Tastenkürzeln im Debug-Menü überlassen
		for( JSplitPane sp : new JSplitPane[] { splitVarsStack, splitPane } ) {
			InputMap im = sp.getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
			// Binding the key to "none" names no action in the action map, so the split pane
			// ignores it and the menu accelerator gets it.
			im.put( KeyStroke.getKeyStroke( KeyEvent.VK_F6, 0 ), "none" );
			im.put( KeyStroke.getKeyStroke( KeyEvent.VK_F8, 0 ), "none" );
		}
	}


	/**
	 * Haltepunkt auf der Zeile der Eingabemarke setzen
	 */
	public void doAddBreakpoint()
	{
		try {
			// Turns the caret offset into a zero-based line index, e.g. a caret anywhere on the
			// third line gives 2.
			int lineIdx = this.textArea.getLineOfOffset(
					this.textArea.getCaretPosition() );
			// add returns false for a line that already has a breakpoint, so it gets no second
			// highlight and no change event.
			if( this.breakpoints.add( lineIdx ) ) {
				addBreakpointHighlight( lineIdx );
				// aktuelle Markierung wieder obenauf
				if( this.curHighlight != null ) {
					// Highlights are painted in the order they were added, so removing and adding
					// the current mark again puts it above the new red line.
					markCurPos( this.curStart, this.curEnd );
				}
				this.mainFrm.fireBreakpointsChanged();
			}
		}
		catch( BadLocationException ex ) {}
	}


	/**
	 * Wird vom Programm-Thread aufgerufen, wenn das Programm
	 * vor einer Anweisung angehalten wurde.
	 * @param lineIdx	Index der Zeile
	 * @param charIdx	Index der Anweisung in der Zeile
	 */
	public void fireDebugPaused( int lineIdx, int charIdx )
	{
		// The indices are captured by value, so the later call on the event thread shows the
		// position of this pause even if the program has moved on.
		EventQueue.invokeLater( () -> showCurState( lineIdx, charIdx ) );
	}


	/**
	 * Wird vom Programm-Thread beim Warten auf eine Taste aufgerufen.
	 */
	public void fireSetCurDebugDataVisible( boolean visible, boolean paused )
	{
		EventQueue.invokeLater( () -> {
			BCRuntime rt = this.bcRuntime;
			// With a bound runtime, showing reads the runtime's current position; hiding while not
			// paused drops the mark, and hiding while paused keeps it.
			if( visible && (rt != null) ) {
				showCurState( rt.getCurLineIndex(), rt.getCurCharIndex() );
			} else if( !paused ) {
				removeCurHighlight();
			}
		} );
	}


	public JTextArea getTextArea()
	{
		return this.textArea;
	}


	public boolean hasBreakpoints()
	{
		return !this.breakpoints.isEmpty();
	}


	/**
	 * Prüft, ob auf der Zeile ein Haltepunkt liegt.
	 * Wird vom Programm-Thread aufgerufen.
	 * @param lineIdx Index der Zeile
	 * @return true, wenn auf der Zeile ein Haltepunkt liegt
	 */
	public boolean isBreakpoint( int lineIdx )
	{
		return this.breakpoints.contains( lineIdx );
	}


	public void removeAllBreakpoints()
	{
		this.breakpoints.clear();
		// Only the breakpoint tags are removed, so a current-instruction mark stays visible.
		Highlighter h = this.textArea.getHighlighter();
		for( Object o : this.bpHighlights.values() ) {
			h.removeHighlight( o );
		}
		this.bpHighlights.clear();
		this.mainFrm.fireBreakpointsChanged();
	}


	/**
	 * Übernimmt Programmtext und Laufzeitumgebung bzw. löst sich
	 * von der bisherigen (beide <code>null</code>).
	 * Ein noch nicht gestartetes Programm steht vor der ersten Anweisung.
	 */
	public void setData( String prgText, BCRuntime bcRuntime )
	{
		BCRuntime oldRt = this.bcRuntime;
		// The old runtime is detached only if a different one (or null) replaces it, so binding
		// the same runtime again does not unbind it.
		if( (oldRt != null) && (oldRt != bcRuntime) ) {
			oldRt.setDebugFld( null );
		}
		this.bcRuntime = bcRuntime;

		// Text ersetzen entfernt alle Markierungen
		this.textArea.getHighlighter().removeAllHighlights();
		// removeAllHighlights made all stored tags invalid, so the tag map and the current tag are
		// reset before new marks are made.
		this.bpHighlights.clear();
		this.curHighlight = null;
		this.textArea.setText( prgText != null ? prgText : "" );
		this.textArea.setCaretPosition( 0 );
		// Breakpoints survive a new text as line indices and are painted again;
		// addBreakpointHighlight skips indices past the new line count, but they stay in the set.
		for( Integer lineIdx : this.breakpoints ) {
			addBreakpointHighlight( lineIdx );
		}
		this.varTableModel.clear( false );
		this.stackModel.clear();
		this.dataFld.setText( "" );

		if( bcRuntime != null ) {
			if( bcRuntime.isAlive() ) {
				// vor setDebugFld, damit ein Anhalten danach gemeldet bleibt
				this.mainFrm.fireDebugStatusChanged( false );
				bcRuntime.setDebugFld( this );
			} else {
				bcRuntime.setDebugFld( this );
				this.mainFrm.fireDebugStatusChanged( true );
				markFirstInstruction();
			}
		}
	}


	public void setDebugAction( DebugAction action )
	{
		BCRuntime rt = this.bcRuntime;
		if( rt != null ) {
			// STOP leaves the mark in place, while every other action lets the program go on, so
			// the old position is removed until the next pause.
			if( action != DebugAction.STOP ) {
				removeCurHighlight();
			}
			rt.setDebugAction( action );
		}
	}


	/* --- private Methoden --- */

	private void addBreakpointHighlight( int lineIdx )
	{
		try {
			// getLineEndOffset includes the line's newline, so the red mark spans the whole line
			// width.
			if( lineIdx < this.textArea.getLineCount() ) {
				this.bpHighlights.put(
					lineIdx,
					this.textArea.getHighlighter().addHighlight(
						this.textArea.getLineStartOffset( lineIdx ),
						this.textArea.getLineEndOffset( lineIdx ),
						this.bpPainter ) );
			}
		}
		catch( BadLocationException ex ) {}
	}


	/*
	 * Ende der Anweisung ab pos: Doppelpunkt außerhalb von Strings,
	 * bei REM das Zeilenende
	 */
	private int findInstructionEnd( String line, int pos )
	{
		int len = line.length();
		// A case-insensitive REM at pos makes the rest of the line one instruction, e.g. "10 REM
		// A:B" from pos 3 returns the full length.
		if( line.regionMatches( true, pos, "REM", 0, 3 ) ) {
			return len;
		}
		boolean quoted = false;
		// Quotes switch the state, so in PRINT "A:B":X the first colon is skipped and the index of
		// the second is returned; with no colon the length is returned.
		while( pos < len ) {
			char ch = line.charAt( pos );
			if( ch == '"' ) {
				quoted = !quoted;
			} else if( (ch == ':') && !quoted ) {
				break;
			}
			pos++;
		}
		return pos;
	}


	/*
	 * Markiert die erste Anweisung, vor der ein noch nicht
	 * gestartetes Programm steht: erste nicht leere Zeile,
	 * nach der Zeilennummer
	 */
	private void markFirstInstruction()
	{
		int n = this.textArea.getLineCount();
		for( int i = 0; i < n; i++ ) {
			String line = getLineText( i );
			int    len  = line.length();
			int    pos  = 0;
			// Skips the BASICODE line number and the blanks after it, e.g. "10 PRINT X" gives pos
			// 3; a line of only digits or blanks gives pos equal to len, so the search goes on to
			// the next line.
			while( (pos < len) && Character.isDigit( line.charAt( pos ) ) ) {
				pos++;
			}
			while( (pos < len) && Character.isWhitespace( line.charAt( pos ) ) ) {
				pos++;
			}
			if( pos < len ) {
				markInstruction( i, pos );
				break;
			}
		}
	}


	private String getLineText( int lineIdx )
	{
		String text = "";
		try {
			int begPos = this.textArea.getLineStartOffset( lineIdx );
			text = this.textArea.getText(
					begPos,
					this.textArea.getLineEndOffset( lineIdx ) - begPos );
			// Every line but the last ends in a newline; cutting it keeps the length equal to the
			// visible text that charIdx counts in.
			if( text.endsWith( "\n" ) ) {
				text = text.substring( 0, text.length() - 1 );
			}
		}
		catch( BadLocationException ex ) {}
		return text;
	}


	private void markCurPos( int begPos, int endPos )
	{
		// Only one current mark exists at a time, so the previous one is removed before a new one
		// is added.
		removeCurHighlight();
		try {
			this.curHighlight = this.textArea.getHighlighter().addHighlight(
							begPos,
							endPos,
							this.curPainter );
			// The range is stored only when addHighlight succeeded, so curStart and curEnd always
			// describe the tag in curHighlight.
			this.curStart = begPos;
			this.curEnd   = endPos;
		}
		catch( BadLocationException ex ) {}
	}


	private void markInstruction( int lineIdx, int charIdx )
	{
		if( (lineIdx >= 0) && (lineIdx < this.textArea.getLineCount()) ) {
			try {
				String line   = getLineText( lineIdx );
				int    begPos = this.textArea.getLineStartOffset( lineIdx );
				// Clamps charIdx to 0 through the line length, e.g. 40 on a 12-character line
				// gives 12 and an empty mark at the line end.
				charIdx       = Math.max( Math.min( charIdx, line.length() ), 0 );
				markCurPos(
					begPos + charIdx,
					begPos + findInstructionEnd( line, charIdx ) );
				// Eingabemarke setzen rollt die Stelle in den sichtbaren Bereich
				this.textArea.setCaretPosition( begPos + charIdx );
			}
			catch( BadLocationException ex ) {}
		}
	}


	private void removeCurHighlight()
	{
		if( this.curHighlight != null ) {
			this.textArea.getHighlighter().removeHighlight( this.curHighlight );
			this.curHighlight = null;
		}
	}


	private void showCurState( int lineIdx, int charIdx )
	{
		BCRuntime rt = this.bcRuntime;
		if( rt != null ) {
			markInstruction( lineIdx, charIdx );
			// All three views are rebuilt from the runtime on every pause.
			this.varTableModel.setRows( rt.createVarViews() );
			List<BCStackItem> items = rt.createStackItems();
			this.stackModel.clear();
			// oberster Eintrag zuerst
			for( int i = items.size() - 1; i >= 0; --i ) {
				this.stackModel.addElement( items.get( i ) );
			}
			this.dataFld.setText( rt.createNextDataReadValuesView() );
			// Moving the caret back to 0 shows the start of the DATA values when they are longer
			// than the field.
			this.dataFld.setCaretPosition( 0 );
		}
	}
}
