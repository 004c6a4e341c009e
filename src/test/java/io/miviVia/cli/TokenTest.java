/*
 * Checks how Token.tokenize splits a line and that escapeString output reads back as one identical
 * token.
 */
package io.miviVia.cli;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TokenTest {
    @Test
    void tokenizeKeepsQuotedTextTogetherAndDropsComments() {
        // Runs of spaces split once, double or single quotes keep text together, a doubled single
        // quote inside single quotes yields one, and # starts a dropped comment.
        List<String> words = Token.tokenize("login  \"my secret\" 'it''s' plain # comment").stream().map(Token::string).toList();
        assertEquals(List.of("login", "my secret", "it's", "plain"), words);
    }

    @Test
    void escapeStringRoundTrips() {
        for (String value : List.of("", "a b", "say \"hi\"", "\"", "'single'", "#not a comment")) {
            List<Token> tokens = Token.tokenize("cmd " + Token.escapeString(value));
            assertEquals(2, tokens.size(), value);
            assertEquals(value, tokens.get(1).string());
        }
    }
}
