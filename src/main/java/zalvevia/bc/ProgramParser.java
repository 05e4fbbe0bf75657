/*
 * Checks and runs line-numbered BASIC-style program text: when bcRuntime is null, instructions are
 * only syntax-checked, otherwise each one is carried out through bcRuntime. parse makes two
 * passes. First, scanLine turns each text line into a SourceLine, enforces ascending program line
 * numbers, maps numbers to list indices and collects DATA constants into dataValues. Second,
 * parseLine and parseInstruction dispatch each colon-separated instruction to a parseXXX method,
 * while Goto, Jump and End exceptions redirect or stop the walk. curLineIdx is shared by both
 * passes, by stack-item creation and by logging, which sends each error or warning once to mainFrm
 * with a caret under the offending column.
 */
package zalvevia.bc;

import java.text.CharacterIterator;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import zalvevia.Main;
import zalvevia.ui.MainFrm;

public class ProgramParser
{
	/**
	 * Property keys read through Main.getBooleanProperty by the static get...Setting methods; the
	 * constructor reads them once, so a changed setting only reaches a newly created parser.
	 */
	public static final String PROP_IGNORE_CASE = "bc.ignore_case";
	public static final String PROP_WARN_NON_ASCII = "warn.non_ascii";
	public static final String PROP_WARN_SPEC_VIOLATED = "warn.spec_violated";

	public static final boolean DEFAULT_IGNORE_CASE = false;
	public static final boolean DEFAULT_WARN_NON_ASCII = true;
	public static final boolean DEFAULT_WARN_SPEC_VIOLATED = true;

	/**
	 * Must stay in ascending order because ensureNoReservedKeyword uses Arrays.binarySearch; a
	 * match is a hard error, not a warning.
	 */
	private static String[] sortedReservedWords = {
		"ABS", "ASC", "ATN", "CHR$", "COS", "DATA", "DEF", "DIM",
		"EXP", "FOR", "GOSUB", "GOTO", "IF", "INPUT", "INT", "LEFT$",
		"LEN", "LET", "LOG", "MID$", "NEXT", "ON", "PRINT", "READ", "REM",
		"RESTORE", "RETURN", "RIGHT$", "SGN", "SIN", "SQR", "STEP",
		"TAB", "TAN", "THEN", "TO", "VAL" };

	/**
	 * Also searched with Arrays.binarySearch, so it must stay sorted ("DI" sorts before "DI$"
	 * because the shorter string compares lower); a match only produces a spec warning.
	 */
	private static String[] sortedIllegalIdentifiers = {
		"AS", "AT", "DI", "DI$", "DO", "DO$", "DS", "DS$",
		"EI", "EI$", "EL", "ER", "FN", "GO", "GO$", "GR",
		"HC", "LN", "MA", "MP", "PI", "SQ", "SQ$", "ST", "ST$",
		"TI", "TI$", "TO$" };

	/**
	 * Sorted for Arrays.binarySearch in parseGosubGoto: a GOTO or GOSUB target below 1000 must be
	 * one of these values, otherwise it is an error.
	 */
	private static int[] sortedSysLineNums = {
		20, 100, 110,
		120, 150, 200,
		210, 220,
		250,
		260,
		270, 280,
		300, 310,
		330, 350, 360,
		400,
		450,
		500, 540,
		560,
		580,
		600, 620,
		630,
		650,
		950
	};

	/**
	 * aborted is set only when a critical ParseException ends parse; abortFired is set by
	 * fireAbort and turned into an InterruptedException by checkAbort.
	 */
	private boolean aborted;
	private boolean abortFired;
	private boolean ignoreCase;
	/**
	 * Set by parseIF so that the instruction after THEN is parsed without a leading colon;
	 * parseLine clears it before every instruction.
	 */
	private boolean ignoreColon;
	private boolean errState;
	private boolean warnNonAsciiEnabled;
	private boolean warnSpecViolatedEnabled;
	/**
	 * Master warning switch toggled by setWarningsEnabled; unlike the other flags, parse does not
	 * reset it.
	 */
	private boolean warnEnabled;
	private boolean warnState;

	/**
	 * Index into srcLines of the line being scanned or run; logging uses it for the reported line
	 * and caret text, and createStackItem uses it for return points.
	 */
	private int curLineIdx;
	/**
	 * Position of the next value that READ takes from dataValues; reset to 0 by parse and by a
	 * RESTORE without a number.
	 */
	private int dataReadIdx;

	private List<SourceLine> srcLines;
	/**
	 * Numeric and String constants from all DATA instructions, in source order, gathered by
	 * scanLine before anything runs.
	 */
	private List<Object> dataValues;

	// maps unique BC line numbers to line indices
	private Map<Integer, Integer> bcLineNum2LineIdx;

	// maps line numbers to indices in "dataValues"
	private Map<Integer, Integer> bcLineNum2DataIdx;

	/**
	 * Holds the header plus message of every logged entry, so the same message for the same line
	 * is logged only once per parse, even when a loop executes that line many times.
	 */
	private Set<String> shownMessages;

	private MainFrm mainFrm;
	/**
	 * Null means check-only mode; parseDEF clears it temporarily so the function body is only
	 * checked.
	 */
	private BCRuntime bcRuntime;

	/**
	 * Starts in the same state that parse resets, except that ignoreCase and the two warning
	 * categories come from the settings at construction time.
	 */
	public ProgramParser(MainFrm mainFrm, BCRuntime bcRuntime)
	{
		this.mainFrm = mainFrm;
		this.bcRuntime = bcRuntime;

		aborted = false;
		abortFired = false;
		ignoreCase = getIgnoreCaseSetting();
		ignoreColon = false;
		errState = false;
		warnNonAsciiEnabled = getWarnNonAsciiSetting();
		warnSpecViolatedEnabled = getWarnSpecViolatedSetting();
		warnState = false;
		warnEnabled = true;

		curLineIdx = 0;
		dataReadIdx = 0;
		dataValues = new ArrayList<Object>();
		srcLines = new ArrayList<SourceLine>();
		bcLineNum2LineIdx = new HashMap<Integer, Integer>();
		bcLineNum2DataIdx = new HashMap<Integer, Integer>();
		shownMessages = new TreeSet<String>();
	}

	/**
	 * Tries to match token at the next non-blank character. On success the iterator is left after
	 * the token and true is returned; on failure it is put back at the first non-blank, so the
	 * blanks stay consumed. Only the input is case-folded, so tokens must be passed in upper case.
	 * Only a prefix is matched: "TO" also matches the start of "TOP", leaving the iterator on "P".
	 */
	public boolean checkAndParseToken(
		CharacterIterator chIt, String token) throws ParseException
	{
		boolean result = true;
		int idx;
		int len;
		char ch;

		ch = toSyntaxCase(skipBlanks(chIt));

		idx = chIt.getIndex();
		len = token.length();
		for(int i = 0; i < len; i++) {
			if(ch == token.charAt(i)) {
				ch = toSyntaxCase(chIt.next());
				continue;
			}
			result = false;
			chIt.setIndex(idx);
			break;
		}

		return result;
	}

	/**
	 * Returns the upper-cased name. A reserved word throws, while the other rules only warn: a
	 * leading "O", lower case when case is not ignored, names in the illegal list, and more than
	 * two characters, or three when ending with "$". Example: "ab$" without ignoreCase warns once
	 * and returns "AB$"; "ABC" warns about length; "ABCD$" (5 chars) also warns.
	 */
	public String checkIdentifier(
		String identifier, int errorOffset) throws ParseException
	{
		String result = identifier.toUpperCase();

		if(result.startsWith("O") || !ignoreCase && !identifier.equals(result)) {
			putSpecViolatedWarning(
				createMsg("bc.illegal_identifier", identifier), errorOffset);
		}

		ensureNoReservedKeyword(result, errorOffset);

		if(Arrays.binarySearch(sortedIllegalIdentifiers, result) >= 0)
			putSpecViolatedWarning(
				createMsg("bc.illegal_identifier", result), errorOffset);

		int len = result.length();
		if(len > 3 || len > 2 && !result.endsWith("$"))
			putSpecViolatedWarning(
				createMsg("bc.identifier_longer_than_2", result), errorOffset);

		return result;
	}

	/**
	 * Each argument is first turned into a String so that MessageFormat does not format numbers by
	 * locale; otherwise a program line number of 1000 could appear as "1,000". The caller's array
	 * is changed in place, and a null argument throws NullPointerException.
	 */
	public static String createMsg(String key, Object... arguments)
	{
		for(int i = 0; i < arguments.length; i++)
			arguments[i] = arguments[i].toString();

		return MessageFormat.format(Main.getText(key), arguments);
	}

	/**
	 * Lists the DATA values not yet read, starting at dataReadIdx, with strings in quotes. Once
	 * the text passes 200 characters, the separator is still added before "...", so the result
	 * ends in ", ...". Returns "" when all values are consumed.
	 */
	public String createNextDataReadValuesView()
	{
		String result = "";

		int len = dataValues.size();
		int idx = dataReadIdx;
		if(idx < len) {
			StringBuilder sb = new StringBuilder(256);

			while(idx < len) {
				int sz = sb.length();

				if(sz > 0) sb.append(", ");

				if(sz > 200) {
					sb.append("...");
					break;
				}

				Object value = dataValues.get(idx++);
				if(value instanceof String) {
					sb.append('"');
					sb.append(value);
					sb.append('"');
				}
				else
					sb.append(value.toString());
			}

			result = sb.toString();
		}

		return result;
	}

	/**
	 * The identifier must already be upper case, because the list is; a hit throws instead of
	 * warning.
	 */
	public static void ensureNoReservedKeyword(
		String identifier, int errorOffset) throws ParseException
	{
		if(Arrays.binarySearch(sortedReservedWords, identifier) >= 0) {
			throw new ParseException(
				createMsg("bc.reserved_keyword", identifier), errorOffset);
		}
	}

	/**
	 * Only sets a flag. parse notices it at the next checkAbort, which runs per scanned segment,
	 * per line and per colon-separated instruction, and leaves parse with InterruptedException.
	 */
	public void fireAbort()
	{
		abortFired = true;
	}

	public boolean getIgnoreCase()
	{
		return ignoreCase;
	}

	public static boolean getIgnoreCaseSetting()
	{
		return Main.getBooleanProperty(PROP_IGNORE_CASE, DEFAULT_IGNORE_CASE);
	}

	/**
	 * Returns null when no line starts with that program line number.
	 */
	public Integer getLineIndexByBCLineNumber(int lineNum)
	{
		return bcLineNum2LineIdx.get(lineNum);
	}

	public boolean getWarningsEnabled()
	{
		return warnEnabled;
	}

	public boolean getWarnNonAsciiEnabled()
	{
		return warnNonAsciiEnabled;
	}

	public static boolean getWarnNonAsciiSetting()
	{
		return Main.getBooleanProperty(
			PROP_WARN_NON_ASCII, DEFAULT_WARN_NON_ASCII);
	}

	public boolean getWarnSpecViolatedEnabled()
	{
		return warnSpecViolatedEnabled;
	}

	public static boolean getWarnSpecViolatedSetting()
	{
		return Main.getBooleanProperty(
			PROP_WARN_SPEC_VIOLATED, DEFAULT_WARN_SPEC_VIOLATED);
	}

	public boolean hasBeenAborted()
	{
		return aborted;
	}

	public boolean hasErrors()
	{
		return errState;
	}

	public boolean hasWarnings()
	{
		return warnState;
	}

	/**
	 * ASCII digits only, unlike Character.isDigit, so other Unicode digits never start a number.
	 */
	public static boolean isDigit(char ch)
	{
		return ch >= '0' && ch <= '9';
	}

	/**
	 * ASCII letters only, so a non-ASCII letter cannot start an identifier or a keyword.
	 */
	public static boolean isLetter(char ch)
	{
		return ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z';
	}

	// critical errors set the aborted state (see "hasBeenAborted")
	public void parse(final String program) throws InterruptedException
	{
		// Removes trailing newlines, so empty lines at the end are never scanned and a trailing
		// break does not produce an empty last SourceLine.
		final String prg = trimTrailingBlankLines(program);

		try {
			mainFrm.fireClearLog();
			aborted = false;
			abortFired = false;
			errState = false;
			warnState = false;

			dataReadIdx = 0;
			dataValues.clear();
			srcLines.clear();
			bcLineNum2LineIdx.clear();
			bcLineNum2DataIdx.clear();
			shownMessages.clear();

			if(prg == null) return;
			int idx1 = 0;
			int idx2;
			// Starts at -1 so that any first numbered line passes the ascending check; lines
			// without a number are left out of the check.
			Integer lastBCLineNum = -1;
			Integer bcLineNum;
			int prgLen = prg.length();

			curLineIdx = 0;
			while(idx1 < prgLen) {
				checkAbort();

				// search for end-of-line
				idx2 = prg.indexOf('\n', idx1);
				// indexOf returns -1 when no newline follows, which this comparison catches.
				if(idx2 < idx1) {
					// last line without line break
					idx2 = prgLen;
				}
				// Gets the 1-based text line number. Any ParseException from scanLine is outside
				// the inner try, so it aborts the whole parse.
				scanLine(curLineIdx + 1, prg.substring(idx1, idx2));
				idx1 = idx2 + 1;

				if(curLineIdx < srcLines.size()) {
					bcLineNum = srcLines.get(curLineIdx).getBCLineNumber();
					if(bcLineNum != null) {
						// Numbers must strictly increase; for example 1020 followed by 1010, or a
						// duplicate 1010, stops everything as a critical error.
						if(bcLineNum <= lastBCLineNum) {
							throw new ParseException(
								createMsg("bc.line_num_not_gt_prev", bcLineNum),
								-1);
						}
						lastBCLineNum = bcLineNum;
					}
					curLineIdx++;
				}
			} //end while

			int lineCount = srcLines.size();
			int chIdx;
			curLineIdx = 0;
			chIdx = 0;
			// chIdx is 0 except after a JumpException, when execution resumes mid-line at the
			// saved character offset.
			while(curLineIdx < lineCount) {
				checkAbort();

				try {
					try {
						parseLine(srcLines.get(curLineIdx), chIdx);
						curLineIdx++;
						chIdx = 0;
					}
					catch(GotoException ex) {
						bcLineNum = ex.getBCLineNumber();
						int foundBCLineNum = -1;
						Integer lineIdx = bcLineNum2LineIdx.get(bcLineNum);
						if(lineIdx == null) {
							// search for next greater line number
							for(int i = 0; i < lineCount; i++) {
								Integer num = srcLines.get(i).getBCLineNumber();
								if(num != null && num >= bcLineNum) {
									lineIdx = i;
									foundBCLineNum = num;
									break;
								}
							}
						}
						if(lineIdx == null) {
							throw new ParseException(
								createMsg(
									"bc.line_not_found",
									bcLineNum), ex.getIndex());
						}
						if(foundBCLineNum > 0 &&
							foundBCLineNum != bcLineNum) {
							putSpecViolatedWarning(
								createMsg(
									"bc.goto_line_instaed_of",
									foundBCLineNum, bcLineNum),
								ex.getIndex());
						}

						curLineIdx = lineIdx;
						chIdx = 0;
					}
					catch(ParseException ex) {
						// errors are fatal while running
						if(bcRuntime != null) throw ex;

						putError(ex);
						curLineIdx++;
						chIdx = 0;
					}
				}
				catch(JumpException ex) {
					curLineIdx = ex.getLineIndex();
					chIdx = ex.getCharIndex();
				}
			} //end while
		}
		catch(EndException ex) {
		}
		catch(ParseException ex) {
			// critical error
			aborted = true;
			// Logged against whatever line curLineIdx points at when the exception escaped.
			putError(ex);
		}
	}

	/**
	 * Marks the parse as failed even though processing may go on; used by callers outside this
	 * file as well.
	 */
	public void putError(String message, int errorOffset)
	{
		errState = true;
		putLineNumMsgToLog("bc.error_in_line", message, errorOffset);
	}

	/**
	 * Logs only when both this category and the master switch are on.
	 */
	public void putSpecViolatedWarning(String message, int errorOffset)
	{
		if(warnSpecViolatedEnabled)
			putWarning(message, errorOffset);
	}

	public void putWarning(String message, int errorOffset)
	{
		if(warnEnabled) {
			warnState = true;
			putLineNumMsgToLog("bc.warning_in_line", message, errorOffset);
		}
	}

	/**
	 * Returns null without consuming anything beyond blanks when no letter follows. Otherwise it
	 * reads letters and digits plus an optional trailing "$". Case is folded only when ignoreCase
	 * is set. Example: "a1$x" without ignoreCase yields "a1$", and the iterator stops on "x".
	 */
	public String readIdentifier(CharacterIterator chIt)
	{
		String idText = null;

		char ch;

		ch = skipBlanks(chIt);

		if(isLetter(ch)) {
			StringBuilder sb = new StringBuilder();

			sb.append(toSyntaxCase(ch));

			ch = chIt.next();
			while(isLetter(ch) || isDigit(ch)) {
				sb.append(toSyntaxCase(ch));
				ch = chIt.next();
			}

			if(ch == '$') {
				sb.append(ch);
				chIt.next();
			}

			idText = sb.toString();
		}

		return idText;
	}

	/**
	 * Returns null when no opening quote follows. There is no escape mechanism, so the literal
	 * ends at the next quote. A missing closing quote throws with the offset of the opening quote.
	 * Each character outside printable ASCII, such as a tab, gets its own warning.
	 */
	public String readStringLiteral(CharacterIterator chIt) throws ParseException
	{
		String strText = null;
		char ch = skipBlanks(chIt);
		int startIdx = chIt.getIndex();

		if(ch == '"') {
			StringBuilder sb = new StringBuilder();

			ch = chIt.next();
			while(ch != CharacterIterator.DONE && ch != '"') {
				if((ch < ' ' || ch > '~') && warnNonAsciiEnabled) {
					putWarning(
						createMsg("bc.non_ascii_char", ch), chIt.getIndex());
				}

				sb.append(ch);

				ch = chIt.next();
			}

			if(ch == '"') {
				chIt.next();
				strText = sb.toString();
			}
			else {
				throw new ParseException(
					Main.getText("bc.unclosed_string"), startIdx);
			}
		}

		return strText;
	}

	public void setWarningsEnabled(boolean enabled)
	{
		this.warnEnabled = enabled;
	}

	/**
	 * Leaves the iterator on the first non-whitespace character and returns it, or DONE at the
	 * end.
	 */
	public static char skipBlanks(CharacterIterator chIt)
	{
		char result;

		result = chIt.current();
		while(result != CharacterIterator.DONE &&
			(result == ' ' || Character.isWhitespace(result)))
			result = chIt.next();

		return result;
	}

	private char toSyntaxCase(char ch)
	{
		return ignoreCase ? Character.toUpperCase(ch) : ch;
	}

	private void checkAbort() throws InterruptedException
	{
		if(abortFired) throw new InterruptedException();
	}

	/**
	 * Accepts a colon or the end of the line without consuming the colon; parseLine's loop
	 * consumes it before the next instruction.
	 */
	private void checkEndOfInstr(CharacterIterator chIt) throws ParseException
	{
		char ch = skipBlanks(chIt);
		if(ch != ':' && ch != CharacterIterator.DONE) {
			throw new ParseException(
				createMsg("bc.unexpected_char", ch), chIt.getIndex());
		}
	}

	/**
	 * Looks ahead past blanks and an optional colon to find where the following instruction
	 * starts, then restores the iterator. The item records that offset with the current line index
	 * and number, so a later RETURN or NEXT resumes just after this statement.
	 */
	private BCStackItem createStackItem(CharacterIterator chIt)
	{
		int idx1 = chIt.getIndex();
		if(skipBlanks(chIt) == ':') chIt.next();
		int idx2 = chIt.getIndex();
		chIt.setIndex(idx1);

		return new BCStackItem(
			curLineIdx, srcLines.get(curLineIdx).getBCLineNumber(), idx2);
	}

	/**
	 * The iterator indices are absolute positions in the whole line text, so offsets in exceptions
	 * line up with the caret drawn under that text in the log. A charIdx beyond the first
	 * instruction means resuming after a jump. In that case, nothing left but blanks ends the line
	 * without running anything.
	 */
	private void parseLine(
			SourceLine line, int charIdx
		) throws EndException, GotoException, InterruptedException,
			JumpException, ParseException
	{
		if(line == null) return;

		boolean isFirst = true;
		String text = line.getLineText();
		int startIdx = line.getFirstInstructionIndex();
		int len = text.length();

		if(charIdx > startIdx)
			isFirst = false;
		else
			charIdx = startIdx;

		// Clamped so that a saved offset at or past the end of the line still gives a valid
		// iterator position.
		if(charIdx > len) charIdx = len;
		CharacterIterator chIt = new StringCharacterIterator(
			text, startIdx, len, charIdx);

		try {
			if(!isFirst && skipBlanks(chIt) == CharacterIterator.DONE) return;

			ignoreColon = false;
			parseInstruction(line, chIt);

			// Either a colon or a preceding IF...THEN (through ignoreColon) lets another
			// instruction follow on the same line.
			while(ignoreColon || checkAndParseToken(chIt, ":")) {
				checkAbort();
				ignoreColon = false;
				parseInstruction(line, chIt);
			}

			char ch = skipBlanks(chIt);
			if(ch != CharacterIterator.DONE) {
				throw new ParseException(
					createMsg("bc.unexpected_char", ch), chIt.getIndex());
			}
		}
		catch(ArithmeticException e) {
			StringBuilder sb = new StringBuilder();
			sb.append(Main.getText("bc.arithmetic_error"));
			String msg = e.getMessage();
			if(msg != null && !msg.isEmpty()) {
				sb.append(": ");
				sb.append(msg);
			}
			throw new ParseException(sb.toString(), chIt.getIndex());
		}
	}

	/**
	 * Each call uses a fresh ExprParser with the current bcRuntime; while parseDEF has cleared it,
	 * the expression is only checked.
	 */
	private Object parseExpr(CharacterIterator chIt) throws ParseException
	{
		ExprParser p = new ExprParser(this, bcRuntime);
		return p.parseExpr(chIt);
	}

	private Number parseNumericExpr(CharacterIterator chIt) throws ParseException
	{
		ExprParser p = new ExprParser(this, bcRuntime);
		return p.parseNumericExpr(chIt);
	}

	private String parseStringExpr(CharacterIterator chIt)
		throws ParseException
	{
		ExprParser p = new ExprParser(this, bcRuntime);
		return p.parseStringExpr(chIt);
	}

	/**
	 * Recognizes keywords by growing a prefix one letter at a time and testing it after each
	 * letter, so no blank is needed after a keyword ("GOTO1000" works). A keyword wins over a
	 * longer name: "FORM=1" is read as FOR with "M=1". When no keyword matches, the collected
	 * letters start an implicit assignment.
	 */
	private void parseInstruction(
			SourceLine line, CharacterIterator chIt
		) throws EndException, GotoException, InterruptedException,
			JumpException, ParseException
	{
		// Debugging and speed throttling are consulted before every single instruction, but only
		// while running.
		if(bcRuntime != null) {
			bcRuntime.checkDebugAction(
				curLineIdx, line, chIt.getIndex());

			bcRuntime.checkSpeedBrake();
		}

		char ch = toSyntaxCase(skipBlanks(chIt));
		// An empty instruction, as in "::" or at the end of a line, is accepted silently.
		if(ch == CharacterIterator.DONE || ch == ':') return;

		if(!isLetter(ch))
			throw new ParseException(
				Main.getText("bc.instruction_expected"), chIt.getIndex());

		boolean isInstruction = false;
		StringBuilder sb = new StringBuilder();

		do {
			sb.append(ch);
			ch = toSyntaxCase(chIt.next());

			String instrName = sb.toString();

			switch(instrName) {
				case "DATA": {
					parseDATA(chIt);
					isInstruction = true;
					break;
				}
				case "DEF": {
					parseDEF(chIt);
					isInstruction = true;
					break;
				}
				case "DIM": {
					parseDIM(chIt);
					isInstruction = true;
					break;
				}
				case "END": {
					parseEND(chIt);
					isInstruction = true;
					break;
				}
				case "FOR": {
					parseFOR(chIt);
					isInstruction = true;
					break;
				}
				case "GOSUB": {
					parseGosubGoto(chIt, true);
					isInstruction = true;
					break;
				}
				case "GOTO": {
					parseGosubGoto(chIt, false);
					isInstruction = true;
					break;
				}
				case "IF": {
					parseIF(chIt);
					isInstruction = true;
					break;
				}
				case "INPUT": {
					parseINPUT(chIt);
					isInstruction = true;
					break;
				}
				case "LET": {
					parseLET(chIt);
					isInstruction = true;
					break;
				}
				case "NEXT": {
					parseNEXT(chIt);
					isInstruction = true;
					break;
				}
				case "ON": {
					parseON(chIt);
					isInstruction = true;
					break;
				}
				case "PRINT": {
					parsePRINT(chIt);
					isInstruction = true;
					break;
				}
				case "READ": {
					parseREAD(chIt);
					isInstruction = true;
					break;
				}
				case "REM": {
					parseREM(chIt);
					isInstruction = true;
					break;
				}
				case "RESTORE": {
					parseRESTORE(chIt);
					isInstruction = true;
					break;
				}
				case "RETURN": {
					parseRETURN(chIt);
					isInstruction = true;
					break;
				}
				case "TAB": {
					parseTAB(chIt);
					isInstruction = true;
					break;
				}
			}
		}
		while(!isInstruction && isLetter(ch));

		if(isInstruction) return;

		if(sb.length() == 0)
			throw new ParseException(
				Main.getText("bc.instr_or_assigmnent_expected"),
				chIt.getIndex());

		// The keyword loop stops at the first non-letter, so digits of the name are picked up
		// here: "AB1=5" has collected "AB" and appends "1".
		while(isLetter(ch) || isDigit(ch)) {
			sb.append(ch);
			ch = toSyntaxCase(chIt.next());
		}

		if(chIt.current() == '$') {
			sb.append('$');
			chIt.next();
		}

		// Saved so that an unknown-instruction error points just after the name, not after the
		// index list.
		int idx = chIt.getIndex();

		List<Number> indices = parseOptIndexList(chIt);

		ch = skipBlanks(chIt);

		if(ch != '=')
			throw new ParseException(
				createMsg("bc.unknown_instruction", sb.toString()), idx);

		chIt.next();

		parseAssignment(
			checkIdentifier(sb.toString(), chIt.getIndex()), indices, chIt);
	}

	/**
	 * The "$" suffix chooses between string and numeric evaluation. The value is returned so FOR
	 * can use the assigned start value.
	 */
	private Object parseAssignment(
		String identifier, List<Number> indices, CharacterIterator chIt
	) throws ParseException
	{
		Object value = null;

		if(identifier.endsWith("$"))
			value = parseStringExpr(chIt);
		else
			value = parseNumericExpr(chIt);

		if(bcRuntime != null) {
			bcRuntime.setVarValue(identifier, indices, value, chIt.getIndex());
		}

		return value;
	}

	/**
	 * At execution, DATA only skips its text, because scanLine already collected the values.
	 * Quoted strings are skipped whole so that a colon inside quotes does not end the instruction.
	 */
	private void parseDATA(CharacterIterator chIt) throws ParseException
	{
		char ch = skipBlanks(chIt);

		while(ch != CharacterIterator.DONE && ch != ':') {
			String strValue = readStringLiteral(chIt);
			if(strValue != null)
				ch = chIt.current();
			else
				ch = chIt.next();
		}
	}

	/**
	 * The body after "=" is checked with bcRuntime cleared, so nothing is evaluated and the
	 * argument need not exist yet. Its raw text, upper-cased when ignoreCase is set, is then
	 * handed to declareUserFunction. The finally block restores the runtime even when the check
	 * throws. The parenthesized argument is optional, so "DEF FNA=2*X" is accepted too.
	 */
	private void parseDEF(CharacterIterator chIt) throws ParseException
	{
		parseToken(chIt, "FN");

		String idName = readIdentifier(chIt);

		if(idName == null) {
			throw new ParseException(
				Main.getText("bc.funcname_expected"), chIt.getIndex());
		}
		if(idName.endsWith("$")) {
			throw new ParseException(
				Main.getText("bc.illegal_type"), chIt.getIndex());
		}

		idName = checkIdentifier(idName, chIt.getIndex());

		String argName = null;
		if(checkAndParseToken(chIt, "(")) {
			argName = readIdentifier(chIt);

			parseToken(chIt, ")");
		}

		parseToken(chIt, "=");

		skipBlanks(chIt);
		int idx1 = chIt.getIndex();

		BCRuntime runtime = bcRuntime;
		try {
			bcRuntime = null;
			parseNumericExpr(chIt);
		}
		finally {
			bcRuntime = runtime;
		}

		int idx2 = chIt.getIndex();

		int expLen = idx2 - idx1;
		// Zero length means the expression parser consumed nothing after "=".
		if(expLen < 1) {
			throw new ParseException(
				Main.getText("bc.numeric_expr_excepted"), chIt.getIndex());
		}

		StringBuilder sb = new StringBuilder(expLen);
		
		// read expression text
		chIt.setIndex(idx1);
		while(chIt.getIndex() < idx2) {
			sb.append(toSyntaxCase(chIt.current()));
			chIt.next();
		}

		idx2 = chIt.getIndex();

		checkEndOfInstr(chIt);

		if(bcRuntime != null) {
			bcRuntime.declareUserFunction(
				idName, argName, sb.toString(), idx2);
		}
	}

	/**
	 * Reads a comma-separated list such as "DIM A(10),B(3,4)". The parenthesis is required here,
	 * although parseOptIndexList treats it as optional, and at most two dimensions are allowed.
	 */
	private void parseDIM(CharacterIterator chIt) throws ParseException
	{
		while(true) {
			String idName = parseVarName(chIt);

			char ch = skipBlanks(chIt);
			if(ch != '(') {
				throw new ParseException(
					createMsg("bc.token_expected", '('), chIt.getIndex());
			}

			List<Number> indices = parseOptIndexList(chIt);

			if(bcRuntime != null) {
				bcRuntime.declareDimVar(idName, indices, chIt.getIndex());
			}

			ch = skipBlanks(chIt);
			if(ch != ',') break;

			chIt.next();
		}
	}

	/**
	 * Always warns (when spec warnings are on) that END should be written as GOTO 950, then ends
	 * the run through the runtime.
	 */
	private void parseEND(CharacterIterator chIt)
		throws EndException, ParseException
	{
		putSpecViolatedWarning(
			createMsg("bc.should_be_replaced_by", "END", "GOTO 950"),
			chIt.getIndex());

		checkEndOfInstr(chIt);

		if(bcRuntime != null) bcRuntime.doEnd();
	}

	/**
	 * The loop variable gets its start value at once through parseAssignment. Without STEP, the
	 * step is 1 when the start is below the limit and -1 otherwise. For example, "FOR I=5 TO 1"
	 * and also "FOR I=1 TO 1" get -1. The stack item resumes after this FOR.
	 */
	private void parseFOR(CharacterIterator chIt) throws ParseException
	{
		String var;
		List<Number> indices;
		Number bottom;
		Number top;
		Number step = null;

		var = parseVarName(chIt);

		if(var.endsWith("$"))
			throw new ParseException(
				Main.getText("bc.type_mismatch"), chIt.getIndex());

		indices = parseOptIndexList(chIt);

		parseToken(chIt, "=");

		bottom = (Number)parseAssignment(var, indices, chIt);

		parseToken(chIt, "TO");

		top = parseNumericExpr(chIt);

		if(checkAndParseToken(chIt, "STEP")) {
			step = parseNumericExpr(chIt);
		}

		checkEndOfInstr(chIt);

		if(bcRuntime != null) {
			if(step == null) {
				if(bottom.doubleValue() < top.doubleValue())
					step = 1;
				else
					step = -1;
			}

			bcRuntime.doFor(
				new ForStackItem(
					var, indices, top, step, createStackItem(chIt)));
		}
	}

	/**
	 * The target must be a literal integer. Values below 1000 must be in sortedSysLineNums, while
	 * larger ones are resolved later by parse's GotoException handler. For GOSUB, the return point
	 * is the instruction after this one.
	 */
	private void parseGosubGoto(
			CharacterIterator chIt, boolean forGosub
		) throws EndException, GotoException, InterruptedException,
			JumpException, ParseException
	{
		Integer bcLineNum = readInt(chIt);
		if(bcLineNum == null) {
			throw new ParseException(
				Main.getText("bc.line_num_expected"), chIt.getIndex());
		}

		if(bcLineNum < 1000 &&
			Arrays.binarySearch(sortedSysLineNums, bcLineNum) < 0) {
			throw new ParseException(
				createMsg("bc.unknown_system_line_num", bcLineNum),
				chIt.getIndex());
		}

		int offset = chIt.getIndex();

		checkEndOfInstr(chIt);

		if(bcRuntime != null) {
			GosubStackItem gosubItem = null;

			if(forGosub) {
				gosubItem = new GosubStackItem(
					bcLineNum, createStackItem(chIt));
			}

			bcRuntime.doGosubGoto(bcLineNum, gosubItem, chIt.getIndex());
		}
	}

	/**
	 * In check mode the condition is always treated as true, so the THEN part is checked. At run
	 * time a zero condition skips the rest of the line, including colon-separated instructions. A
	 * missing THEN only warns. A number after THEN is a GOTO, and anything else is parsed as the
	 * next instruction through ignoreColon.
	 */
	private void parseIF(CharacterIterator chIt)
		throws EndException, GotoException, InterruptedException,
			JumpException, ParseException
	{
		boolean doAction = true;
		final Number value = parseNumericExpr(chIt);
		if(bcRuntime != null) {
			if(value.doubleValue() == 0)
				doAction = false;
		}

		if(!checkAndParseToken(chIt, "THEN")) {
			putSpecViolatedWarning(
				createMsg("bc.token_expected", "THEN"), chIt.getIndex());
		}

		if(doAction) {
			if(isDigit(skipBlanks(chIt))) parseGosubGoto(chIt, false);

			ignoreColon = true; // next instruction follows without colon
		}
		else
			chIt.setIndex(chIt.getEndIndex());
	}

	/**
	 * Accepts an optional prompt literal, which must be followed by ";", and then exactly one
	 * variable.
	 */
	private void parseINPUT(CharacterIterator chIt)
		throws EndException, InterruptedException, ParseException
	{
		String prompt = readStringLiteral(chIt);
		if(prompt != null) parseToken(chIt, ";");

		String identifier = parseVarName(chIt);
		List<Number> indices = parseOptIndexList(chIt);

		checkEndOfInstr(chIt);

		if(bcRuntime != null) {
			bcRuntime.doInput(
				prompt, identifier, indices, chIt.getIndex());
		}
	}

	private void parseLET(CharacterIterator chIt) throws ParseException
	{
		String var = parseVarName(chIt);
		List<Number> indices = parseOptIndexList(chIt);
		parseToken(chIt, "=");
		parseAssignment(var, indices, chIt);

		checkEndOfInstr(chIt);
	}

	/**
	 * The variable is optional but its absence warns; a null name is passed on to doNext.
	 */
	private void parseNEXT(CharacterIterator chIt)
		throws JumpException, ParseException
	{
		String var = null;

		if(isLetter(skipBlanks(chIt))) {
			var = parseVarName(chIt);

			if(var.endsWith("$")) {
				throw new ParseException(
					Main.getText("bc.type_mismatch"), chIt.getIndex());
			}
		}
		else {
			putSpecViolatedWarning(
				Main.getText("bc.varname_expected"), chIt.getIndex());
		}

		List<Number> indices = parseOptIndexList(chIt);

		if(bcRuntime != null) {
			bcRuntime.doNext(var, indices, chIt.getIndex());
		}
	}

	/**
	 * The selector is 1-based and converted with intValue. With "ON K GOTO 1100,1200", K=2 selects
	 * 1200, while K=0 or K=3 does nothing and execution goes on with the next instruction. The
	 * offset after each number is kept as the error position for the chosen target.
	 */
	private void parseON(CharacterIterator chIt)
		throws EndException, GotoException, InterruptedException,
			JumpException, ParseException
	{
		final Number selector = parseNumericExpr(chIt);

		final boolean forGosub;
		if(checkAndParseToken(chIt, "GOSUB"))
			forGosub = true;
		else {
			if(checkAndParseToken(chIt, "GOTO"))
				forGosub = false;
			else
				throw new ParseException(
					Main.getText("bc.gosub_or_goto_expected"),
					chIt.getIndex());
		}

		List<Integer> lineNums = new ArrayList<Integer>();
		List<Integer> offsets = new ArrayList<Integer>();
		do {
			final Integer bcLineNum = readInt(chIt);

			if(bcLineNum == null) {
				throw new ParseException(
					Main.getText("bc.line_num_expected"), chIt.getIndex());
			}

			offsets.add(chIt.getIndex());
			lineNums.add(bcLineNum);
		}
		while(checkAndParseToken(chIt, ","));

		checkEndOfInstr(chIt);

		if(bcRuntime != null) {
			int idx = selector.intValue() - 1;
			if(idx < 0 || idx >= lineNums.size()) return;
			int chIdx = chIt.getIndex();
			if(idx >= 0 && idx < offsets.size())
				chIdx = offsets.get(idx);

			int lineNum = lineNums.get(idx);

			GosubStackItem gosubItem = null;

			if(forGosub) {
				gosubItem = new GosubStackItem(
					lineNum, createStackItem(chIt));
			}

			bcRuntime.doGosubGoto(lineNum, gosubItem, chIdx);
		}
	}

	/**
	 * Builds the value list for the runtime: "," adds a tab marker and ";" a concatenation marker
	 * after the item, and a trailing separator is allowed. Example: PRINT "A";B, yields "A",
	 * CONCAT, B, TAB. Two items without a separator are an error.
	 */
	private void parsePRINT(CharacterIterator chIt) throws ParseException
	{
		List<Object> values = new ArrayList<Object>();

		boolean expectItem = true;
		char ch = skipBlanks(chIt);
		while(ch != CharacterIterator.DONE && ch != ':') {
			if(!expectItem)
				throw new ParseException(
					createMsg("bc.unexpected_char", ch), chIt.getIndex());
			expectItem = false;
			Object value = null;
			if(checkAndParseToken(chIt, "TAB")) {
				value = BCRuntime.createPrintTabItem(
					parseNumericExpr(chIt));
			}
			else
				value = parseExpr(chIt);
			// Replaced by "" so the list handed to print never contains null.
			if(value == null) value = "";
			values.add(value);

			ch = skipBlanks(chIt);
			if(ch == ',') {
				values.add(BCRuntime.PRINT_TAB_ITEM);
				chIt.next();
				expectItem = true;
				ch = skipBlanks(chIt);
			}
			else if(ch == ';') {
				values.add(BCRuntime.PRINT_CONCAT_ITEM);
				chIt.next();
				expectItem = true;
				ch = skipBlanks(chIt);
			}
		}

		checkEndOfInstr(chIt);

		if(bcRuntime != null) bcRuntime.print(values);
	}

	/**
	 * dataReadIdx only advances at run time. In check mode a READ therefore reports out-of-data
	 * only when the program has no DATA values at all.
	 */
	private void parseREAD(CharacterIterator chIt) throws ParseException
	{
		while(true) {
			final String varName = parseVarName(chIt);
			final List<Number> indices = parseOptIndexList(chIt);

			if(dataReadIdx >= dataValues.size()) {
				throw new ParseException(
					Main.getText("bc.out_of_data"), chIt.getIndex());
			}
			if(bcRuntime != null) {
				bcRuntime.setVarValue(
					varName, indices, dataValues.get(dataReadIdx++),
					chIt.getIndex());
			}

			if(!checkAndParseToken(chIt, ",")) break;
		}

		checkEndOfInstr(chIt);
	}

	/**
	 * Moves to the end of the line, so colons after REM start no new instruction.
	 */
	private void parseREM(CharacterIterator chIt)
	{
		chIt.setIndex(chIt.getEndIndex());
	}

	/**
	 * With a number, reading continues at the first DATA value of that line, and a warning is
	 * issued; a line without DATA is an error. Without a number, reading restarts at the first
	 * value. Unlike most instructions, this also takes effect in check mode.
	 */
	private void parseRESTORE(CharacterIterator chIt)
		throws ParseException
	{
		Integer bcLineNum = readInt(chIt);

		if(bcLineNum != null) {
			Integer pos = bcLineNum2DataIdx.get(bcLineNum);
			if(pos == null) {
				throw new ParseException(
					Main.getText("bc.line_without_data"), chIt.getIndex());
			}

			dataReadIdx = pos;
			putSpecViolatedWarning(Main.getText("bc.restore_with_line_num"));
		}
		else
			dataReadIdx = 0;

		checkEndOfInstr(chIt);
	}

	/**
	 * The offset is taken before the end check so runtime errors point at the RETURN itself.
	 */
	private void parseRETURN(CharacterIterator chIt)
		throws JumpException, ParseException
	{
		int idx = chIt.getIndex();

		checkEndOfInstr(chIt);

		if(bcRuntime != null) bcRuntime.doReturn(idx);
	}

	/**
	 * A standalone TAB instruction prints just the tab item, like a PRINT containing only
	 * TAB(...).
	 */
	private void parseTAB(CharacterIterator chIt) throws ParseException
	{
		Object value = BCRuntime.createPrintTabItem(
			parseNumericExpr(chIt));

		checkEndOfInstr(chIt);

		if(bcRuntime != null) bcRuntime.print(Collections.singletonList(value));
	}

	/**
	 * Returns null when no "(" follows, which is different from a list. A third index is rejected
	 * before it is parsed.
	 */
	private List<Number> parseOptIndexList(CharacterIterator chIt)
		throws ParseException
	{
		char ch;
		List<Number> indices = null;

		ch = skipBlanks(chIt);

		if(ch == '(') {
			chIt.next();

			indices = new ArrayList<Number>();

			while(true) {
				if(indices.size() == 2) {
					throw new ParseException(
						Main.getText("bc.too_many_indices"), chIt.getIndex());
				}

				indices.add(parseNumericExpr(chIt));

				ch = skipBlanks(chIt);
				if(ch != ',') break;

				chIt.next();
			}

			parseToken(chIt, ")");
		}

		return indices;
	}

	/**
	 * Same matching as checkAndParseToken, but a mismatch throws with the offset where the token
	 * should start.
	 */
	private void parseToken(
		CharacterIterator chIt, String token) throws ParseException
	{
		int idx;
		int len;
		char ch;

		ch = toSyntaxCase(skipBlanks(chIt));

		idx = chIt.getIndex();
		len = token.length();
		for(int i = 0; i < len; i++) {
			if(ch != token.charAt(i)) {
				chIt.setIndex(idx);
				throw new ParseException(
					createMsg("bc.token_expected", token), idx);
			}
			ch = toSyntaxCase(chIt.next());
		}
	}

	private String parseVarName(CharacterIterator chIt) throws ParseException
	{
		String name = readIdentifier(chIt);
		if(name == null)
			throw new ParseException(
				Main.getText("bc.varname_expected"), chIt.getIndex());

		return checkIdentifier(name, chIt.getIndex());
	}

	private void putError(ParseException ex)
	{
		errState = true;

		putLineNumMsgToLog(
			"bc.error_in_line", ex.getMessage(), ex.getErrorOffset());
	}

	/**
	 * The header shows the 1-based text line from curLineIdx. Deduplication uses header plus
	 * message, not the offset. When the line is known and 0 <= offset <= its length, the source
	 * text and a caret are appended; offset 3, for example, gives "   ^". An offset of -1
	 * suppresses the caret. During the first pass a warning raised before its line is added to
	 * srcLines has no source text.
	 */
	private void putLineNumMsgToLog(String msgTemplate, String message, int errorOffset)
	{
		SourceLine srcLine = null;

		if(curLineIdx < srcLines.size())
			srcLine = srcLines.get(curLineIdx);

		StringBuilder sb = new StringBuilder(256);

		sb.append(createMsg(msgTemplate, curLineIdx + 1));
		sb.append(": ");
		sb.append(message);
		sb.append('\n');

		String msg = sb.toString();
		if(shownMessages.add(msg)) {
			if(srcLine != null) {
				String text = srcLine.getLineText();
				if(text != null &&
					errorOffset >= 0 &&
					errorOffset <= srcLine.getLineText().length()) {

					sb.append(text);
					sb.append('\n');

					for(int i = 0; i < errorOffset; i++) sb.append(' ');
					sb.append("^\n");
				}
			}

			mainFrm.fireAppendToLog(sb.toString());
		}
	}

	private void putSpecViolatedWarning(String message)
	{
		putSpecViolatedWarning(message, -1);
	}

	/**
	 * Reads unsigned decimal digits into a long and returns null when no digit follows. The
	 * running value is checked after every digit, so anything above 2147483647 fails before the
	 * long could overflow. Leading zeros are accepted.
	 */
	private Integer readInt(CharacterIterator chIt) throws ParseException
	{
		Integer result = null;
		long num;
		char ch;

		ch = skipBlanks(chIt);

		if(isDigit(ch)) {
			num = ch - '0';
			ch = chIt.next();
			while(isDigit(ch)) {
				num = num * 10 + (ch - '0');

				if(num > Integer.MAX_VALUE) {
					throw new ParseException(
						Main.getText("bc.numeric_overflow"), chIt.getIndex());
				}

				ch = chIt.next();
			}
			result = (int)num;
		}

		return result;
	}

	/**
	 * First-pass handling of one text line. The program line number must start in column 0 to
	 * avoid a warning, must be at least 1000, and warns above 32767; a missing number only warns.
	 * The first instruction starts after the number and blanks. Each colon-separated segment is
	 * then scanned, and only segments starting with DATA contribute values.
	 */
	private void scanLine(
		int lineIdx, String text
	) throws InterruptedException, ParseException
	{
		if(text == null) return;

		Integer bcLineNum = null;
		CharacterIterator chIt = new StringCharacterIterator(text);
		char ch = chIt.current();
		boolean noSpaces = isDigit(ch);
		bcLineNum = readInt(chIt);
		if(bcLineNum != null) {
			if(!noSpaces)
				putSpecViolatedWarning(Main.getText("bc.blanks_before_line_num"));

			// Thrown outside parse's per-line handler, so an illegal number aborts the whole
			// parse.
			if(bcLineNum < 1000) {
				throw new ParseException(
					createMsg("bc.illegal_line_num", bcLineNum), chIt.getIndex());
			}
			else if(bcLineNum > 32767) {
				putSpecViolatedWarning(
					createMsg("bc.line_num_gt_32767", bcLineNum));
			}
		}
		else
			putSpecViolatedWarning(Main.getText("bc.line_num_expected"));

		skipBlanks(chIt);

		SourceLine srcLine = new SourceLine(
			lineIdx, text, bcLineNum, chIt.getIndex());

		if(bcLineNum != null)
			bcLineNum2LineIdx.put(bcLineNum, srcLines.size());

		srcLines.add(srcLine);

		ch = skipBlanks(chIt);
		while(ch != CharacterIterator.DONE) {
			checkAbort();

			// A numeric literal is tried first, then a string. The line number is mapped only for
			// the first DATA segment of a line, which is why bcLineNum is cleared; RESTORE to that
			// line therefore starts at its first value.
			if(checkAndParseToken(chIt, "DATA")) {
				if(bcLineNum != null) {
					bcLineNum2DataIdx.put(bcLineNum, dataValues.size());
					bcLineNum = null;
				}

				do {
					Object constValue;
					constValue = ExprParser.readNumber(
						chIt, ignoreCase, true);
					if(constValue == null)
						constValue = readStringLiteral(chIt);
					if(constValue != null)
						dataValues.add(constValue);
					else
						putSpecViolatedWarning(
							Main.getText("bc.literal_expected"),
							chIt.getIndex());
				}
				while(checkAndParseToken(chIt, ","));
			}

			ch = skipBlanks(chIt);
			// Skips the rest of the segment, stepping over quoted strings so that a colon inside
			// quotes is not taken as a separator.
			while(ch != CharacterIterator.DONE && ch != ':') {
				if(ch == '"') {
					readStringLiteral(chIt);
					ch = chIt.current();
				}
				else
					ch = chIt.next();
			}
			if(ch == ':') ch = chIt.next();
		}

		// The iterator is at the end of the text here, so this is the line length; 60 or more
		// characters warns.
		int len = chIt.getIndex();
		if(len >= 60)
			putSpecViolatedWarning(
				Main.getText("bc.line_longer_than_60"), chIt.getIndex());
	}

	/**
	 * Removes only trailing '\n' characters, not blanks or '\r', and turns null into "". Example:
	 * "1000 X\n\n" becomes "1000 X".
	 */
	private static String trimTrailingBlankLines(String text)
	{
		String result;

		if(text != null) {
			result = text;

			int len = result.length();
			int idx;
			for(idx = len - 1; idx >= 0; idx--)
				if(result.charAt(idx) != '\n') break;

			idx++;
			if(idx - 1 < len)
				result = result.substring(0, idx);
		}
		else
			result = "";

		return result;
	}
}
