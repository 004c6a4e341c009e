package io.miviVia.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * One word of a command line and the index where it starts.
 *
 * @param index position of the token's first character in the line
 * @param string the token's text, without enclosing quotes
 */
public record Token(int index, String string) {
    private static final int WHITESPACE = 0;
    private static final int WORD = 1;
    private static final int QUOTED = 2;
    private static final int COMMENT = 3;

    /**
     * Splits a line on whitespace. Text in double or single quotes stays one token, and a doubled
     * quote inside it is a literal quote. A '#' at the start of a token comments out the rest of the line.
     */
    public static List<Token> tokenize(String line) {
        List<Token> tokens = new ArrayList<>();
        // A null line gives an empty list, just like a blank line.
        if (line == null) {
            return tokens;
        }
        int state = WHITESPACE;
        int start = 0;
        char quote = 0;
        StringBuilder token = new StringBuilder();
        // The loop stops once a comment starts, so nothing after the '#' is read.
        for (int i = 0; i < line.length() && state != COMMENT; i++) {
            char ch = line.charAt(i);
            if (state == QUOTED) {
                if (ch != quote) {
                    token.append(ch);
                } else if (i + 1 < line.length() && line.charAt(i + 1) == quote) {
                    token.append(ch);
                    i++;
                } else {
                    // After the closing quote the token goes on, so "a b"c is the single token a
                    // bc.
                    state = WORD;
                }
            } else if (Character.isWhitespace(ch)) {
                if (state == WORD) {
                    tokens.add(new Token(start, token.toString()));
                    token.setLength(0);
                    state = WHITESPACE;
                }
            } else if (state == WHITESPACE && ch == '#') {
                state = COMMENT;
            } else {
                if (state == WHITESPACE) {
                    // start is the index of the token's first character, which is the opening
                    // quote when there is one.
                    start = i;
                    state = WORD;
                }
                if (ch == '"' || ch == '\'') {
                    quote = ch;
                    state = QUOTED;
                } else {
                    token.append(ch);
                }
            }
        }
        // An unclosed quote still yields a token holding the rest of the line. "" yields one empty
        // token because closing the quote leaves the state at WORD.
        if (state == WORD || state == QUOTED) {
            tokens.add(new Token(start, token.toString()));
        }
        return tokens;
    }

    /**
     * Quotes a value so that {@link #tokenize} reads it back as exactly one token equal to it.
     */
    public static String escapeString(String value) {
        // For a"b this gives "a""b". An empty value gives "", which reads back as one empty token.
        return '"' + value.replace("\"", "\"\"") + '"';
    }
}
