package io.miviVia.cli;

import io.miviVia.MiviViaLibraryTest;
import io.miviVia.common.RemoteCommandResult;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Logs in the shared in-process instance first, as RemoteShell registers itself with it, then runs
 * command lines through processRemoteCommand: add 2 3 succeeds with 5, and add with one argument
 * is reported as a malformed command.
 */
class RemoteShellTest {
    @Test
    void runsCommandLineOnHandler() throws Exception {
        MiviViaLibraryTest.loggedIn();  // RemoteShell registers itself with the logged-in MiviVia
        RemoteShell shell = ShellFactory.createRemoteShell("HyperSpace", "Test", new TestCommands());
        RemoteCommandResult ok = shell.processRemoteCommand("add 2 3");
        assertEquals(RemoteCommandResult.ResultCode.success, ok.resultCode);
        // The result text is trimmed, so surrounding whitespace such as a trailing newline does
        // not count.
        assertEquals("5", ok.result.trim());
        assertEquals(RemoteCommandResult.ResultCode.malformedCommand, shell.processRemoteCommand("add 2").resultCode);
    }
}
