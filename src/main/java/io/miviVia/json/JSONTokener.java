/*
 * Parses one JSON value from a string with a recursive-descent reader that moves a single shared
 * cursor, position, through the text. nextValue skips whitespace and picks a reader from the first
 * character; the object and array readers call nextValue again for nested values. Each reader
 * starts with position just past the character that chose it, so readLiteral and readNumber step
 * back one to read it again. A caller parses a whole document by calling nextValue and then end.
 * Every failure is a JSONException that carries the cursor offset.
 */
package io.miviVia.json;

import java.math.BigDecimal;

/**
 * Reads JSON values (RFC 8259) from a string. Numbers without fraction or exponent become
 * Integer or Long when they fit, other numbers become Double, and numbers too large for a long
 * become BigDecimal.
 */
public class JSONTokener {
    private final String text;
    /**
     * Index of the next character to read. Every reader advances it, and syntaxError reports it.
     */
    private int          position;

    public JSONTokener(String text) {
        this.text = text;
    }

    /**
     * Reads the next value: JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL.
     */
    public Object nextValue() {
        char c = nextClean();
        switch (c) {
            case '{':
                return readObject();
            case '[':
                return readArray();
            case '"':
                return readString();
            case 't':
                return readLiteral("true", Boolean.TRUE);
            case 'f':
                return readLiteral("false", Boolean.FALSE);
            case 'n':
                return readLiteral("null", JSONObject.NULL);
            default:
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber();
                }
                throw syntaxError(c == 0 ? "Unexpected end of input" : "Unexpected character '" + c + "'");
        }
    }

    /**
     * Fails unless only whitespace remains.
     */
    void end() {
        if (nextClean() != 0) {
            throw syntaxError("Unexpected text after JSON value");
        }
    }

    /**
     * Skips space, tab, newline and carriage return, and returns the next other character with
     * position just past it. Returns 0 once the input is used up.
     */
    char nextClean() {
        while (position < text.length()) {
            char c = text.charAt(position++);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return c;
            }
        }
        return 0;
    }

    JSONException syntaxError(String message) {
        // The offset is the cursor at the moment of the error, which is usually just past the
        // offending character.
        return new JSONException(message + " at " + position);
    }

    private JSONObject readObject() {
        JSONObject object = new JSONObject();
        // Entered just past '{'. A trailing comma such as {"a":1,} fails the quoted-key check,
        // because the character after the comma is '}' and not '"'.
        char c = nextClean();
        if (c == '}') {
            return object;
        }
        while (true) {
            if (c != '"') {
                throw syntaxError("Expected a quoted key");
            }
            String key = readString();
            if (nextClean() != ':') {
                throw syntaxError("Expected ':' after key");
            }
            object.put(key, nextValue());
            c = nextClean();
            if (c == '}') {
                return object;
            }
            if (c != ',') {
                throw syntaxError("Expected ',' or '}'");
            }
            c = nextClean();
        }
    }

    private JSONArray readArray() {
        JSONArray array = new JSONArray();
        // Saves the cursor so a peeked character can be put back. If the array is not empty, the
        // first element must be read starting at that character. For example, with "[1]" the peek
        // reads '1' and the reset moves back before it.
        int mark = position;
        if (nextClean() == ']') {
            return array;
        }
        position = mark;
        while (true) {
            array.put(nextValue());
            // In "[1,]" the loop reads ',' here, then nextValue meets ']' and fails with
            // "Unexpected character".
            char c = nextClean();
            if (c == ']') {
                return array;
            }
            if (c != ',') {
                throw syntaxError("Expected ',' or ']'");
            }
        }
    }

    private String readString() {
        StringBuilder builder = new StringBuilder();
        while (true) {
            if (position >= text.length()) {
                throw syntaxError("Unterminated string");
            }
            // Entered just past the opening quote, from nextValue or from readObject.
            char c = text.charAt(position++);
            if (c == '"') {
                return builder.toString();
            }
            // Raw characters below U+0020 must be escaped, so a literal tab or newline inside a
            // string is rejected.
            if (c < 0x20) {
                throw syntaxError("Control character in string");
            }
            if (c != '\\') {
                builder.append(c);
                continue;
            }
            if (position >= text.length()) {
                throw syntaxError("Unterminated string");
            }
            c = text.charAt(position++);
            switch (c) {
                case '"', '\\', '/' -> builder.append(c);
                case 'b' -> builder.append('\b');
                case 'f' -> builder.append('\f');
                case 'n' -> builder.append('\n');
                case 'r' -> builder.append('\r');
                case 't' -> builder.append('\t');
                case 'u' -> {
                    if (position + 4 > text.length()) {
                        throw syntaxError("Bad unicode escape");
                    }
                    try {
                        builder.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw syntaxError("Bad unicode escape");
                    }
                    position += 4;
                }
                default -> throw syntaxError("Bad escape '\\" + c + "'");
            }
        }
    }

    private Object readLiteral(String literal, Object value) {
        // position - 1 is the first letter, already taken by nextValue. For "true" at offset 0,
        // position is 1, the check starts at 0, and position += 3 leaves 4. Only the literal's
        // letters are checked, and whatever follows is left for the caller.
        if (!text.startsWith(literal, position - 1)) {
            throw syntaxError("Unexpected token");
        }
        position += literal.length() - 1;
        return value;
    }

    private Object readNumber() {
        // Steps back onto the '-' or first digit that nextValue took, so start marks the number's
        // first character.
        int start = --position;
        if (text.charAt(position) == '-') {
            position++;
        }
        int integerStart = position;
        int digits = skipDigits();
        // Rejects a missing integer part ("-" or "-.5") and a leading zero ("01"). "0" and "-0"
        // pass.
        if (digits == 0 || (digits > 1 && text.charAt(integerStart) == '0')) {
            throw syntaxError("Bad number");
        }
        boolean decimal = false;
        if (position < text.length() && text.charAt(position) == '.') {
            decimal = true;
            position++;
            if (skipDigits() == 0) {
                throw syntaxError("Bad number");
            }
        }
        if (position < text.length() && (text.charAt(position) == 'e' || text.charAt(position) == 'E')) {
            // An exponent alone also makes the result a Double, so "1e2" gives 100.0.
            decimal = true;
            position++;
            if (position < text.length() && (text.charAt(position) == '+' || text.charAt(position) == '-')) {
                position++;
            }
            if (skipDigits() == 0) {
                throw syntaxError("Bad number");
            }
        }
        String number = text.substring(start, position);
        if (decimal) {
            return Double.valueOf(number);
        }
        try {
            long value = Long.parseLong(number);
            // "42" gives Integer 42. "3000000000" gives a Long, because the int cast wraps and no
            // longer matches. The Number casts keep the conditional from unboxing both branches to
            // long and always boxing a Long.
            return value == (int) value ? (Number) Integer.valueOf((int) value) : (Number) Long.valueOf(value);
        } catch (NumberFormatException ex) {
            // Only integers outside the long range reach here, because malformed text was rejected
            // above. For example, "9223372036854775808" becomes a BigDecimal.
            return new BigDecimal(number);
        }
    }

    /**
     * Advances past the digits at the current position and returns how many there were.
     */
    private int skipDigits() {
        int from = position;
        while (position < text.length() && text.charAt(position) >= '0' && text.charAt(position) <= '9') {
            position++;
        }
        return position - from;
    }
}
