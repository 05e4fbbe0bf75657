/*
 * Parses and evaluates BASIC-style expressions read from a CharacterIterator, producing Integer,
 * Double or String values. It is a recursive-descent chain where each level parses its operands
 * with the next, tighter level and loops over its own operators from left to right: parseExpr
 * (AND/OR), parseCondExpr (comparisons), parseAddExpr, parseMulExpr, parseExpExpr (^),
 * parseUnaryExpr and parsePrimExpr. parsePrimExpr recurses back into parseExpr for parentheses.
 * When bcRuntime is null only the syntax is checked: variables read as their defaults, built-in
 * math returns 0, and division and powers keep the left operand. Truth values are the ints -1 and
 * 0, and integer arithmetic becomes Double when a result leaves int range.
 */
package zalvevia.bc;

import java.text.CharacterIterator;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zalvevia.Main;

/**
 * parser class to parse expressions
 */
public class ExprParser {

  /**
   * All bits set, so the bitwise AND, OR and NOT applied to Integer operands also act as logical
   * operators on truth values: NOT(-1) = ~(-1) = 0 and -1 AND 0 = 0.
   */
  private static final int TRUE = -1;
  private static final int FALSE = 0;

  /**
   * Supplies the tokenizing helpers used throughout: keywords, identifiers, string literals, the
   * ignore-case setting and spec-violation warnings.
   */
  private ProgramParser prgParser;
  /**
   * When null, the parser only checks syntax and evaluates nothing that needs variables, user
   * functions or risky arithmetic. Otherwise it serves variable reads and FN calls.
   */
  private BCRuntime bcRuntime;


  public ExprParser(ProgramParser prgParser, BCRuntime bcRuntime) {
    this.prgParser = prgParser;
    this.bcRuntime = bcRuntime;
  }

  /**
   * A name ending in '$' denotes a string variable and defaults to the empty string. Every other
   * name defaults to Integer 0. parseVar falls back to this whenever no value comes from the
   * runtime.
   */
  public static Object getDefaultVarValue(String name) {
    return name.endsWith("$") ? "" : 0;
  }

  /**
   * Lowest precedence level, left-associative. Two Integer operands combine bitwise, for example 6
   * AND 3 = 2 and 6 OR 3 = 7. If either operand is a Double, each side counts as true when
   * non-zero and the result is TRUE or FALSE, for example 1.5 AND 2 = -1.
   */
  public Object parseExpr(CharacterIterator ci) throws ParseException {
    Object result = parseCondExpr(ci);
    while (true) {
      boolean and = prgParser.checkAndParseToken(ci, "AND");
      boolean or = and ? false : prgParser.checkAndParseToken(ci, "OR");
      if (!and && !or)
        break;
      // Strings cannot take part in AND/OR. The mismatch is reported at the current iterator
      // index, after the keyword.
      if (!(result instanceof Number)) {
        throw new ParseException(Main.getText("bc.type_mismatch"), ci.getIndex());
      }
      Number op1 = (Number) result;
      Object nextExpr = parseCondExpr(ci);
      if (!(nextExpr instanceof Number)) {
        throw new ParseException(Main.getText("bc.type_mismatch"), ci.getIndex());
      }
      Number op2 = (Number) nextExpr;
      if (op1 instanceof Integer && op2 instanceof Integer) {
        if (and) {
          result = op1.intValue() & op2.intValue();
        } else if (or) {
          result = op1.intValue() | op2.intValue();
        }
      } else {
        // Here at least one side is a Double, so the logical rather than the bitwise form is used.
        boolean b1 = op1.doubleValue() != 0.0;
        boolean b2 = op2.doubleValue() != 0.0;
        if (and) {
          result = b1 & b2 ? TRUE : FALSE;
        } else if (or) {
          result = b1 | b2 ? TRUE : FALSE;
        }
      }
    }
    return result;
  }

  /**
   * Skips blanks and consumes exactly one '('. On any other character it throws at that
   * character's index without advancing.
   */
  public static void parseLeftParenthesis(CharacterIterator ci) throws ParseException {
    if (ProgramParser.skipBlanks(ci) != '(') {
      throw new ParseException(ProgramParser.createMsg("bc.token_expected", '('), ci.getIndex());
    }
    ci.next();
  }

  /**
   * Evaluates a full expression, including AND/OR and comparisons, and requires a numeric result.
   * A String result raises the numeric-expression error at the position after the expression.
   */
  public Number parseNumericExpr(CharacterIterator ci) throws ParseException {
    Number result = null;

    Object prim = parseExpr(ci);
    if ((prim != null) && (prim instanceof Number)) {
      result = (Number) prim;
    }
    if (result == null) {
      throw new ParseException(Main.getText("bc.numeric_expr_excepted"), ci.getIndex());
    }
    return result;

  }

  public static void parseRightParenthesis(CharacterIterator ci) throws ParseException {
    if (ProgramParser.skipBlanks(ci) != ')') {
      throw new ParseException(ProgramParser.createMsg("bc.token_expected", ')'), ci.getIndex());
    }
    ci.next();
  }

  /**
   * Counterpart of parseNumericExpr: a numeric result raises the string-expression error.
   */
  public String parseStringExpr(CharacterIterator ci) throws ParseException {
    String result = null;

    Object prim = parseExpr(ci);
    if ((prim != null) && (prim instanceof String)) {
      result = (String) prim;
    }
    if (result == null) {
      throw new ParseException(Main.getText("bc.string_expr_excepted"), ci.getIndex());
    }
    return result;

  }

  /**
   * Scans a numeric literal in this order: a '-' (only when ints is true), integer digits, an
   * optional '.', fraction digits, and an optional 'E' with a sign and digits. 'e' is accepted
   * only with ignoreCase. The result is an Integer when there is no dot or exponent and the value
   * fits in int. Otherwise it is a Double parsed from the collected text. On failure the iterator
   * is reset and null is returned.
   */
  public static Number readNumber(CharacterIterator ci, boolean ignoreCase, boolean ints) throws ParseException {
    Number result = null;
    StringBuilder sbNumber = new StringBuilder();
    // Accumulates the integer digits only. It is capped at Integer.MAX_VALUE + 1, so long digit
    // runs cannot overflow the long while still pushing intNumber to false.
    long longValue = 0;
    boolean intNumber = false;
    char ch;
    boolean neg = false;

    ch = ProgramParser.skipBlanks(ci);
    // Recorded after the blanks, so a failed read leaves the iterator on the first non-blank
    // character.
    int startPos = ci.getIndex();
    if (ints) {
      if (ch == '-') {
        sbNumber.append(ch);
        neg = true;
        ch = ci.next();
      }
    }
    while (ProgramParser.isDigit(ch)) {
      sbNumber.append(ch);
      // Example "3000000000": from the tenth digit on the value is capped at 2147483648, so
      // intNumber is false and the text becomes Double 3.0E9. "-2147483648" also becomes a Double,
      // because the cap is checked before the sign is applied.
      longValue = Math.min(longValue * 10 + (ch - '0'), Integer.MAX_VALUE + 1L);
      intNumber = (longValue <= Integer.MAX_VALUE);
      ch = ci.next();
    }
    if (ch == '.') {
      sbNumber.append(ch);
      intNumber = false;
      ch = ci.next();
    }
    while (ProgramParser.isDigit(ch)) {
      sbNumber.append(ch);
      ch = ci.next();
    }
    if ((ch == 'E') || (ignoreCase && (ch == 'e'))) {
      sbNumber.append(Character.toUpperCase(ch));
      intNumber = false;
      ch = ci.next();
      if ((ch == '+') || (ch == '-')) {
        sbNumber.append(ch);
        ch = ci.next();
      }
      while (ProgramParser.isDigit(ch)) {
        sbNumber.append(ch);
        ch = ci.next();
      }
    }
    // Double.valueOf rejects text with no digits, such as "", ".", "-" or "1E", by throwing
    // NumberFormatException. result then stays null.
    try {
      if (intNumber) {
        if (neg) {
          longValue = -longValue;
        }
        result = (int) longValue;
      } else {
        result = Double.valueOf(sbNumber.toString());
      }
    } catch (NumberFormatException nfex) {
    }
    // Rewinding lets callers report the error at, or retry from, the literal's start.
    if (result == null) {
      ci.setIndex(startPos);
    }
    return result;
  }

  /**
   * Reads one- or two-character operators built from '<', '=' and '>'. The six accepted forms are
   * <, <=, <>, =, > and >=. The loop is left-associative and yields TRUE/FALSE, so A < B < C
   * compares the truth value of A < B with C.
   */
  private Object parseCondExpr(CharacterIterator ci) throws ParseException {
    Object result = parseAddExpr(ci);
    char ch = ProgramParser.skipBlanks(ci);
    while ((ch == '<') || (ch == '=') || (ch == '>')) {
      int index = ci.getIndex();
      String op = String.valueOf(ch);
      // The second character is consumed only when it is also a comparison character. "<5"
      // therefore leaves '5' for parseAddExpr.
      ch = ci.next();
      if ((ch == '<') || (ch == '=') || (ch == '>')) {
        op += ch;
        ci.next();
      }
      if (op.equals("<<") || op.equals("=<") || op.equals("==") || op.equals("=>") || op.equals("><")
          || op.equals(">>")) {
        // The error points at the first operator character, which was saved in index before
        // advancing.
        throw new ParseException(ProgramParser.createMsg("bc.invalid_operator", op), index);
      }
      Object op1 = result;
      Object op2 = parseAddExpr(ci);
      // Starts as FALSE, and each case sets TRUE only when its relation holds.
      result = FALSE;

      if (op1 instanceof Number && op2 instanceof Number) {
        // Two Integers compare exactly as ints. If either side is a Double, both are compared as
        // doubles.
        if (op1 instanceof Integer && op2 instanceof Integer) {
          switch (op) {
            case "<>" -> {
              if (((Integer) op1).intValue() != ((Integer) op2).intValue()) {
                result = TRUE;
              }
            }
            case "<" -> {
              if (((Integer) op1).intValue() < ((Integer) op2).intValue()) {
                result = TRUE;
              }
            }
            case "<=" -> {
              if (((Integer) op1).intValue() <= ((Integer) op2).intValue()) {
                result = TRUE;
              }
            }
            case "=" -> {
              if (((Integer) op1).intValue() == ((Integer) op2).intValue()) {
                result = TRUE;
              }
            }
            case ">" -> {
              if (((Integer) op1).intValue() > ((Integer) op2).intValue()) {
                result = TRUE;
              }
            }
            case ">=" -> {
              if (((Integer) op1).intValue() >= ((Integer) op2).intValue()) {
                result = TRUE;
              }
            }
            default -> throw new ParseException(Main.getText("bc.invalid_operator"), index);
          }
        } else {
          switch (op) {
            case "<>" -> {
              if (((Number) op1).doubleValue() != ((Number) op2).doubleValue()) {
                result = TRUE;
              }
            }
            case "<" -> {
              if (((Number) op1).doubleValue() < ((Number) op2).doubleValue()) {
                result = TRUE;
              }
            }
            case "<=" -> {
              if (((Number) op1).doubleValue() <= ((Number) op2).doubleValue()) {
                result = TRUE;
              }
            }
            case "=" -> {
              if (((Number) op1).doubleValue() == ((Number) op2).doubleValue()) {
                result = TRUE;
              }
            }
            case ">" -> {
              if (((Number) op1).doubleValue() > ((Number) op2).doubleValue()) {
                result = TRUE;
              }
            }
            case ">=" -> {
              if (((Number) op1).doubleValue() >= ((Number) op2).doubleValue()) {
                result = TRUE;
              }
            }
            default -> throw new ParseException(Main.getText("bc.invalid_operator"), index);
          }
        }
      } else if (op1 instanceof String && op2 instanceof String) {
        // Ordering follows String.compareTo, which compares UTF-16 code units case-sensitively, so
        // "B" < "a" is TRUE.
        int res = ((String) op1).compareTo((String) op2);
        switch (op) {
          case "<>" -> {
            if (res != 0) {
              result = TRUE;
            }
          }
          case "<" -> {
            if (res < 0) {
              result = TRUE;
            }
          }
          case "<=" -> {
            if (res <= 0) {
              result = TRUE;
            }
          }
          case "=" -> {
            if (res == 0) {
              result = TRUE;
            }
          }
          case ">" -> {
            if (res > 0) {
              result = TRUE;
            }
          }
          case ">=" -> {
            if (res >= 0) {
              result = TRUE;
            }
          }
          default -> throw new ParseException(Main.getText("bc.invalid_operator"), index);
        }
      } else {
        // A string compared with a number is a type mismatch.
        throw new ParseException(Main.getText("bc.type_mismatch"), index);
      }
      ch = ProgramParser.skipBlanks(ci);
    }
    return result;
  }

  /**
   * Handles + and - with left associativity. ch keeps the operator character until it is
   * reassigned at the end of the loop. Integer operands are combined in long and narrowed by
   * toIntOrDouble, so 2147483647 + 1 gives Double 2.147483648E9 instead of wrapping.
   */
  private Object parseAddExpr(CharacterIterator ci) throws ParseException {
    Object result = parseMulExpr(ci);
    char ch = ProgramParser.skipBlanks(ci);
    while ((ch == '+') || (ch == '-')) {
      ci.next();
      Object nextExpr = parseMulExpr(ci);
      // If either operand is a Double, both are promoted to double.
      if (result instanceof Number && nextExpr instanceof Number) {
        if (result instanceof Integer && nextExpr instanceof Integer) {
          if (ch == '+') {
            result = toIntOrDouble((long) ((Integer) result).intValue() + ((Integer) nextExpr).intValue());
          } else {
            result = toIntOrDouble((long) ((Integer) result).intValue() - ((Integer) nextExpr).intValue());
          }
        } else {
          if (ch == '+') {
            result = ((Number) result).doubleValue() + ((Number) nextExpr).doubleValue();
          } else {
            result = ((Number) result).doubleValue() - ((Number) nextExpr).doubleValue();
          }
        }
      } else if (result instanceof String && nextExpr instanceof String) {
        // Strings support only '+', which concatenates them. '-' between strings is an invalid
        // operator.
        if (ch == '-') {
          throw new ParseException(Main.getText("bc.invalid_operator"), ci.getIndex());
        }
        result = (String) result + (String) nextExpr;
      } else {
        throw new ParseException(Main.getText("bc.type_mismatch"), ci.getIndex());
      }
      ch = ProgramParser.skipBlanks(ci);
    }
    return result;
  }

  /**
   * Handles * and / with left associativity. The calculated flag sends every case not settled as
   * an Integer to the double path below.
   */
  private Object parseMulExpr(CharacterIterator ci) throws ParseException {
    Object result = parseExpExpr(ci);
    char ch = ProgramParser.skipBlanks(ci);
    while ((ch == '*') || (ch == '/')) {
      ci.next();
      Object nextExpr = parseExpExpr(ci);
      if (result instanceof Number && nextExpr instanceof Number) {
        boolean calculated = false;

        // Integer division stays an Integer only when it is exact. For 6/3, divRes = 2 and 2*3 =
        // 6, giving Integer 2. For 7/2, divRes = 3 and 3*2 != 7, so it falls through to the double
        // path and gives 3.5.
        if (result instanceof Integer && nextExpr instanceof Integer) {
          if (ch == '*') {
            result = toIntOrDouble((long) ((Integer) result).intValue() * ((Integer) nextExpr).intValue());
            calculated = true;
          } else {
            int i1 = (Integer) result;
            int i2 = (Integer) nextExpr;
            // In check-only mode the zero test and the division are skipped, and result keeps the
            // left operand. A zero divisor is therefore reported only during evaluation.
            if (bcRuntime != null) {
              if (i2 == 0) {
                throw new ParseException(Main.getText("bc.division_by_zero"), ci.getIndex());
              }
              int divRes = i1 / i2;
              if (divRes*i2 == i1) {
                result = divRes;
                calculated = true;
              }
            } else {
              calculated = true;
            }
          }
        }
        if (!calculated) {
          if (ch == '*') {
            result = ((Number) result).doubleValue() * ((Number) nextExpr).doubleValue();
          } else {
            double denominator = ((Number) nextExpr).doubleValue();
            // Only reached with a runtime for Integer division. It is also the general path for
            // any Double operand.
            if (bcRuntime != null) {
              if (denominator == 0.0) {
                throw new ParseException(Main.getText("bc.division_by_zero"), ci.getIndex());
              }
              result = ((Number) result).doubleValue() / denominator;
            }
          }
        }
      } else {
        throw new ParseException(Main.getText("bc.type_mismatch"), ci.getIndex());
      }
      ch = ProgramParser.skipBlanks(ci);
    }
    return result;
  }

  /**
   * Handles '^' with left associativity, so 2^3^2 = (2^3)^2 = 64. Without a runtime, result keeps
   * the left operand.
   */
  private Object parseExpExpr(CharacterIterator ci) throws ParseException {
    Object result = parseUnaryExpr(ci);
    char ch = ProgramParser.skipBlanks(ci);
    while (ch == '^') {
      ci.next();
      Object nextExpr = parseUnaryExpr(ci);
      if (result instanceof Number && nextExpr instanceof Number) {
        if (bcRuntime != null) {
          boolean calculated = false;
          // An Integer base with a non-negative Integer exponent is computed by repeated long
          // multiplication. Negative exponents and Double operands go to Math.pow and give a
          // Double.
          if (result instanceof Integer && nextExpr instanceof Integer) {
            long n = ((Number) nextExpr).intValue();
            if (n == 0) {
              result = 1;
              calculated = true;
            } else if (n > 0) {
              long calcRes = ((Number) result).longValue();
              // Bases -1 and 1 are short-cut, so huge exponents such as (-1)^1000001 = -1 need no
              // loop.
              if (calcRes == -1L) {
                result = (n & 1) != 0 ? -1 : 1;
                calculated = true;
              } else if (calcRes != 1) {
                n--;
                // Stops as soon as the magnitude passes Integer.MAX_VALUE. For 2^31, the 30th
                // multiplication reaches 2147483648 with n still 1, so calculated stays false and
                // Math.pow yields 2.147483648E9. For 2^30, n reaches 0 and the result is Integer
                // 1073741824.
                while (n > 0) {
                  calcRes *= ((Number) result).longValue();
                  if (Math.abs(calcRes) > Integer.MAX_VALUE) {
                    break;
                  }
                  n--;
                }
                if (n == 0) {
                  result = (int) calcRes;
                  calculated = true;
                }
              } else {
                result = 1;
                calculated = true;
              }
            }
          }
          if (!calculated) {
            result = Math.pow(((Number) result).doubleValue(), ((Number) nextExpr).doubleValue());
          }
        }
      } else {
        throw new ParseException(Main.getText("bc.type_mismatch"), ci.getIndex());
      }
      ch = ProgramParser.skipBlanks(ci);
    }
    return result;
  }

  /**
   * Applies at most one leading '-' or NOT. A second '-' reaches parsePrimExpr and fails there.
   * Unary minus binds tighter than '^' because parseExpExpr calls this method for its base, so
   * -2^2 = (-2)^2 = 4.
   */
  private Object parseUnaryExpr(CharacterIterator ci) throws ParseException {
    boolean unaryMinus = false;
    boolean not = false;
    boolean parenOpen = false;

    if (ProgramParser.skipBlanks(ci) == '-') {
      unaryMinus = true;
      ci.next();
    } else if (prgParser.checkAndParseToken(ci, "NOT")) {
      not = true;
      // NOT normally takes a parenthesized full expression. Without '(' only a warning is
      // recorded, and NOT then applies to the next primary alone.
      parenOpen = prgParser.checkAndParseToken(ci, "(");
      if (!parenOpen) {
        prgParser.putSpecViolatedWarning(ProgramParser.createMsg("bc.token_expected", '('), ci.getIndex());
      }
    }
    Object prim = parenOpen ? parseExpr(ci) : parsePrimExpr(ci);
    if (unaryMinus) {
      if (!(prim instanceof Number)) {
        throw new ParseException(Main.getText("bc.type_mismatch"), ci.getIndex());
      }
      if (prim instanceof Integer) {
        prim = -((Integer) prim).intValue();
      } else {
        prim = -((Number) prim).doubleValue();
      }
    } else if (not) {
      if (!(prim instanceof Number)) {
        throw new ParseException(Main.getText("bc.type_mismatch"), ci.getIndex());
      }
      if (prim instanceof Integer) {
        // On Integers NOT is the bitwise complement: NOT 0 = -1, NOT -1 = 0, NOT 5 = -6. A Double
        // gives TRUE only when it equals 0.0.
        prim = ~((Integer) prim).intValue();
      } else {
        prim = (((Number) prim).doubleValue() == 0.0) ? TRUE : FALSE;
      }
    }
    // The ')' is required only when NOT opened the parenthesis itself.
    if (parenOpen) {
      parseRightParenthesis(ci);
    }
    return prim;
  }

  /**
   * A primary is a parenthesized full expression, a string literal, an unsigned number literal or
   * an identifier. Any other character, including the end of text, raises "expression expected" at
   * that position.
   */
  private Object parsePrimExpr(CharacterIterator ci) throws ParseException {
    Object result = null;

    char ch = ProgramParser.skipBlanks(ci);
    if (ch == '(') {
      ci.next();
      result = parseExpr(ci);
      parseRightParenthesis(ci);
    } else if (ch == '"') {
      result = prgParser.readStringLiteral(ci);
    } else if (ch == '.' || ProgramParser.isDigit(ch)) {
      // ints is false because a leading '-' is already handled in parseUnaryExpr.
      result = readNumber(ci, prgParser.getIgnoreCase(), false);
      if (result == null) {
        throw new ParseException(Main.getText("bc.invalid_number"), ci.getIndex());
      }
    } else if (ProgramParser.isLetter(ch)) {
      result = parseFunctionOrVar(ci);
    }

    if (result == null) {
      throw new ParseException(Main.getText("bc.expr_excepted"), ci.getIndex());
    }
    return result;
  }

  /**
   * Identifiers beginning with "FN" are user-function calls. The name is the rest of the
   * identifier ("FNA" gives "A"), or the following identifier when the identifier is exactly "FN".
   * Every other identifier is either a built-in function or a variable.
   */
  private Object parseFunctionOrVar(CharacterIterator ci) throws ParseException {
    Object result = null;

    String identifier = prgParser.readIdentifier(ci);
    if (identifier.startsWith("FN")) {
      String fnName;
      if (identifier.length() > 2) {
        fnName = identifier.substring(2);
      } else {
        fnName = prgParser.readIdentifier(ci);
        if (fnName == null) {
          throw new ParseException(Main.getText("bc.funcname_expected"), ci.getIndex());
        }
      }
      fnName = prgParser.checkIdentifier(fnName, ci.getIndex());
      if (bcRuntime != null) {
        // The runtime receives this parser and the iterator, so it reads the call's arguments
        // itself.
        result = bcRuntime.callUserFunction(fnName, this, ci);
      } else {
        // In check-only mode one optional parenthesized argument expression is parsed for syntax
        // and the call yields 0.
        if (prgParser.checkAndParseToken(ci, "(")) {
          parseExpr(ci);
          parseRightParenthesis(ci);
        }
        result = 0;
      }
    } else {
      // Built-in names must match exactly as readIdentifier returns them. Anything else goes
      // through checkIdentifier and is read as a variable or an array element.
      switch (identifier) {
        case "ABS" -> result = parseABS(ci);
        case "ASC" -> result = parseASC(ci);
        case "ATN" -> result = parseATN(ci);
        case "COS" -> result = parseCOS(ci);
        case "EXP" -> result = parseEXP(ci);
        case "INT" -> result = parseINT(ci);
        case "LEN" -> result = parseLEN(ci);
        case "LOG" -> result = parseLOG(ci);
        case "SGN" -> result = parseSGN(ci);
        case "SIN" -> result = parseSIN(ci);
        case "SQR" -> result = parseSQR(ci);
        case "TAN" -> result = parseTAN(ci);
        case "VAL" -> result = parseVAL(ci);
        case "CHR$" -> result = parseStringCHR(ci);
        case "LEFT$" -> result = parseStringLEFT(ci);
        case "MID$" -> result = parseStringMID(ci);
        case "RIGHT$" -> result = parseStringRIGHT(ci);
        default -> result = parseVar(ci, prgParser.checkIdentifier(identifier, ci.getIndex()));
      }
    }

    return result;
  }

  /**
   * Keeps the argument's type: an Integer gives an Integer and a Double gives a Double.
   */
  private Number parseABS(CharacterIterator ci) throws ParseException {
    Number result;

    parseLeftParenthesis(ci);
    Number arg = parseNumericExpr(ci);
    parseRightParenthesis(ci);
    if (arg instanceof Integer) {
      result = Math.abs((Integer) arg);
    } else {
      result = Math.abs(arg.doubleValue());
    }
    return result;
  }

  /**
   * Returns the first UTF-16 code unit, so ASC("A") = 65. An empty string is an error only with a
   * runtime. In check-only mode the result is 0.
   */
  private int parseASC(CharacterIterator ci) throws ParseException {
    int result = 0;

    parseLeftParenthesis(ci);
    String s = parseStringExpr(ci);
    if (bcRuntime != null) {
      if (s.isEmpty()) {
        throw new ParseException(Main.getText("bc.string_empty"), ci.getIndex());
      }
      result = s.charAt(0);
    }
    parseRightParenthesis(ci);
    return result;
  }

  /**
   * The argument is always parsed so its syntax gets checked, but the math runs only with a
   * runtime, giving 0.0 otherwise. COS, EXP, LOG, SIN, SQR and TAN follow the same pattern.
   */
  private double parseATN(CharacterIterator ci) throws ParseException {
    double result = 0.0;

    parseLeftParenthesis(ci);
    Number arg = parseNumericExpr(ci);
    if (bcRuntime != null) {
      result = Math.atan(arg.doubleValue());
    }
    parseRightParenthesis(ci);
    return result;
  }

  private double parseCOS(CharacterIterator ci) throws ParseException {
    double result = 0.0;

    parseLeftParenthesis(ci);
    Number arg = parseNumericExpr(ci);
    if (bcRuntime != null) {
      result = Math.cos(arg.doubleValue());
    }
    parseRightParenthesis(ci);
    return result;
  }

  private double parseEXP(CharacterIterator ci) throws ParseException {
    double result = 0.0;

    parseLeftParenthesis(ci);
    Number arg = parseNumericExpr(ci);
    if (bcRuntime != null) {
      result = Math.exp(arg.doubleValue());
    }
    parseRightParenthesis(ci);
    return result;
  }

  /**
   * Floors toward negative infinity: INT(2.5) = 2 and INT(-2.5) = -3. An Integer argument is
   * returned unchanged.
   */
  private int parseINT(CharacterIterator ci) throws ParseException {
    parseLeftParenthesis(ci);
    Number arg = parseNumericExpr(ci);
    parseRightParenthesis(ci);
    return (arg instanceof Integer) ? arg.intValue() : (int) Math.round(Math.floor(arg.doubleValue()));
  }

  /**
   * Counts UTF-16 code units and, unlike ASC, is evaluated in check-only mode too.
   */
  private int parseLEN(CharacterIterator ci) throws ParseException {
    parseLeftParenthesis(ci);
    String s = parseStringExpr(ci);
    parseRightParenthesis(ci);
    return s.length();
  }

  /**
   * Math.log is the natural logarithm. A negative argument gives NaN and 0 gives negative
   * infinity, and neither raises an error.
   */
  private double parseLOG(CharacterIterator ci) throws ParseException {
    double result = 0.0;

    parseLeftParenthesis(ci);
    Number arg = parseNumericExpr(ci);
    if (bcRuntime != null) {
      result = Math.log(arg.doubleValue());
    }
    parseRightParenthesis(ci);
    return result;
  }

  /**
   * Returns -1, 0 or 1. A NaN argument fails both comparisons and gives 0.
   */
  private int parseSGN(CharacterIterator ci) throws ParseException {
    int result = 0;

    parseLeftParenthesis(ci);
    Number arg = parseNumericExpr(ci);
    parseRightParenthesis(ci);
    if (arg instanceof Integer) {
      int intArg = (Integer) arg;
      if (intArg < 0) {
        result = -1;
      } else if (intArg > 0) {
        result = 1;
      }
    } else {
      double dblArg = arg.doubleValue();
      if (dblArg < 0) {
        result = -1;
      } else if (dblArg > 0) {
        result = 1;
      }
    }
    return result;
  }

  private double parseSIN(CharacterIterator ci) throws ParseException {
    double result = 0.0;

    parseLeftParenthesis(ci);
    Number arg = parseNumericExpr(ci);
    if (bcRuntime != null) {
      result = Math.sin(arg.doubleValue());
    }
    parseRightParenthesis(ci);
    return result;
  }

  /**
   * A negative argument yields NaN from Math.sqrt rather than an error.
   */
  private double parseSQR(CharacterIterator ci) throws ParseException {
    double result = 0.0;

    parseLeftParenthesis(ci);
    Number arg = parseNumericExpr(ci);
    if (bcRuntime != null) {
      result = Math.sqrt(arg.doubleValue());
    }
    parseRightParenthesis(ci);
    return result;
  }

  private double parseTAN(CharacterIterator ci) throws ParseException {
    double result = 0.0;

    parseLeftParenthesis(ci);
    Number arg = parseNumericExpr(ci);
    if (bcRuntime != null) {
      result = Math.tan(arg.doubleValue());
    }
    parseRightParenthesis(ci);
    return result;
  }

  /**
   * Parses the leading numeric part of the trimmed string with a root-locale NumberFormat without
   * grouping. Parsing stops at the first character that does not fit, so VAL("12abc") = 12 and
   * VAL("3.5") = 3.5. Text with no leading number makes parse return null and leaves the result at
   * 0.
   */
  private Number parseVAL(CharacterIterator ci) throws ParseException {
    Number result = 0;

    parseLeftParenthesis(ci);
    String s = parseStringExpr(ci).trim();
    parseRightParenthesis(ci);
    if (bcRuntime != null) {
      NumberFormat fmt = NumberFormat.getInstance(Locale.ROOT);
      fmt.setGroupingUsed(false);
      fmt.setParseIntegerOnly(false);
      ParsePosition ppos = new ParsePosition(0);
      Number res = fmt.parse(s, ppos);
      if (res != null) {
        if (res instanceof Integer) {
          result = (Integer) res;
        } else if (res instanceof Long) {
          if ((res.longValue() >= Integer.MIN_VALUE) && (res.longValue() <= Integer.MAX_VALUE)) {
            result = res.intValue();
          } else {
            result = res.doubleValue();
          }
        } else if (res instanceof Double) {
          result = (Double) res;
        } else { // BigInteger or BigDecimal
          result = res.doubleValue();
        }
      }
    }

    return result;
  }

  /**
   * Double codes are truncated by intValue, so CHR$(65.9) uses 65. With a runtime only defined
   * characters in 0..0xFFFF are accepted. The error points just after the argument, at the index
   * saved before ')'.
   */
  private String parseStringCHR(CharacterIterator ci) throws ParseException {
    parseLeftParenthesis(ci);
    int code = parseNumericExpr(ci).intValue();
    int codeIndex = ci.getIndex();
    parseRightParenthesis(ci);
    if (bcRuntime != null) {
      if ((code < 0) || (code > 0xFFFF) || !Character.isDefined((char) code)) {
        throw new ParseException(ProgramParser.createMsg("bc.illegal_arg_value", code), codeIndex);
      }
    }
    return String.valueOf((char) code);
  }

  /**
   * Takes the first n characters. n = 0 gives "" and n at or beyond the length gives the whole
   * string. In check-only mode the string is returned unchanged.
   */
  private String parseStringLEFT(CharacterIterator ci) throws ParseException {
    String result;

    parseLeftParenthesis(ci);
    String s = parseStringExpr(ci);
    parseComma(ci);
    Number arg = parseNumericExpr(ci);
    int argIndex = ci.getIndex();
    parseRightParenthesis(ci);
    if (bcRuntime != null) {
      int n = arg.intValue();
      if (n < 0) {
        throw new ParseException(ProgramParser.createMsg("bc.illegal_arg_value", arg), argIndex);
      }
      result = (n < s.length()) ? s.substring(0, n) : s;
    } else {
      result = s;
    }
    return result;
  }

  /**
   * The start position is 1-based and the length is optional. MID$("HELLO", 2, 3): n1 = 1, n2 = 3
   * and 1 + 3 < 5, so the result is substring(1, 4) = "ELL". A start past the end, or a length of
   * 0, gives "". Here ')' is parsed after both arguments, so argument errors point just after the
   * argument.
   */
  private String parseStringMID(CharacterIterator ci) throws ParseException {
    String result;

    parseLeftParenthesis(ci);
    String s = parseStringExpr(ci);
    parseComma(ci);
    Number arg1 = parseNumericExpr(ci);
    int n1 = arg1.intValue() - 1;
    // start position must be at least 1
    if (bcRuntime != null) {
      if (n1 < 0) {
        throw new ParseException(ProgramParser.createMsg("bc.illegal_arg_value", arg1), ci.getIndex());
      }
    }
    if (prgParser.checkAndParseToken(ci, ",")) {
      Number arg2 = parseNumericExpr(ci);
      if (bcRuntime != null) {
        int n2 = arg2.intValue();
        if (n2 < 0) {
          throw new ParseException(ProgramParser.createMsg("bc.illegal_arg_value", arg2), ci.getIndex());
        }
        int sl = s.length();
        // When n1 + n2 reaches or passes the length, everything from n1 to the end is returned.
        result = ((n2 > 0) && (n1 < sl)) ? (((n1 + n2) < sl) ? s.substring(n1, n1 + n2) : s.substring(n1)) : "";
      } else {
        result = s;
      }
    } else {
      if (bcRuntime != null) {
        result = (n1 < s.length()) ? s.substring(n1) : "";
      } else {
        result = s;
      }
    }
    parseRightParenthesis(ci);
    return result;
  }

  /**
   * Takes the last n characters. RIGHT$("HELLO", 2): sl = 5, so the result is substring(3) = "LO".
   * n at or beyond the length returns the whole string.
   */
  private String parseStringRIGHT(CharacterIterator ci) throws ParseException {
    String result;

    parseLeftParenthesis(ci);
    String s = parseStringExpr(ci);
    parseComma(ci);
    Number arg = parseNumericExpr(ci);
    int argIndex = ci.getIndex();
    parseRightParenthesis(ci);
    if (bcRuntime != null) {
      int n = arg.intValue();
      if (n < 0) {
        throw new ParseException(ProgramParser.createMsg("bc.illegal_arg_value", arg), argIndex);
      }
      int sl = s.length();
      result = (n < sl) ? s.substring(sl - n) : s;
    } else {
      result = s;
    }
    return result;
  }

  /**
   * Reads an optional subscript list of one or more comma-separated numeric expressions, then
   * looks up the element or the plain variable. When there is no runtime, or the lookup yields
   * null, the value falls back to getDefaultVarValue.
   */
  private Object parseVar(CharacterIterator ci, String identifier) throws ParseException {
    Object result = null;

    if (ProgramParser.skipBlanks(ci) == '(') {
      ci.next();
      List<Number> subscripts = new ArrayList<>();
      while (true) {
        subscripts.add(parseNumericExpr(ci));
        if (ProgramParser.skipBlanks(ci) != ',') {
          break;
        }
        ci.next();
      }
      parseRightParenthesis(ci);
      if (bcRuntime != null) {
        // The index passed is the position after ')', so runtime errors are reported there.
        result = bcRuntime.getVarValue(identifier, subscripts, ci.getIndex());
      }
    } else {
      if (bcRuntime != null) {
        result = bcRuntime.getVarValue(identifier, ci.getIndex());
      }
    }
    return (result != null) ? result : getDefaultVarValue(identifier);
  }

  /**
   * A result that does not fit an int becomes a Double, as with '^'.
   */
  private static Number toIntOrDouble(long value) {
    // Example: 65536 * 65536 computed in long is 4294967296, which is out of int range, so the
    // result is Double 4.294967296E9.
    return ((value >= Integer.MIN_VALUE) && (value <= Integer.MAX_VALUE)) ? (Number) (int) value : (Number) (double) value;
  }

  /**
   * Separates function arguments. Like the parenthesis helpers, it skips blanks, consumes one ','
   * or throws at the current index.
   */
  private static void parseComma(CharacterIterator ci) throws ParseException {
    if (ProgramParser.skipBlanks(ci) != ',') {
      throw new ParseException(ProgramParser.createMsg("bc.token_expected", ','), ci.getIndex());
    }
    ci.next();
  }
  
}
