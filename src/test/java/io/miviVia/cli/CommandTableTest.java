/*
 * Registers the shared TestCommands handler with an empty prefix and checks how CommandTable picks
 * a command for a tokenized line. lookup passes the first token as the command name and the whole
 * token list, name included; the overload is chosen by the number of arguments, and a count that
 * fits no overload or an unknown name raises CLIException.
 */
package io.miviVia.cli;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandTableTest {
    private final CommandTable table = new CommandTable();

    CommandTableTest() {
        table.addHandler(new TestCommands(), "");
    }

    private ShellCommand lookup(String line) throws CLIException {
        var tokens = Token.tokenize(line);
        return table.getCommand(tokens.getFirst().string(), tokens);
    }

    @Test
    void overloadsAreChosenByArgumentCount() throws CLIException {
        assertEquals(2, lookup("add 1 2").getParamSpecs().length);
        assertEquals(3, lookup("add 1 2 3").getParamSpecs().length);
        assertThrows(CLIException.class, () -> lookup("add 1"));
    }

    @Test
    void unknownCommandIsRejected() {
        CLIException ex = assertThrows(CLIException.class, () -> lookup("nope 1"));
        assertTrue(ex.getMessage().contains("Unknown command"));
    }
}
