package io.miviVia.cli;

import io.miviVia.common.RemoteCommandResult;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class RemoteShellTest {
    @Test
    void runsCommandLineOnHandler() {
        RemoteShell shell = ShellFactory.createRemoteShell("HyperSpace", "Test", new TestCommands());
        assumeTrue(shell != null, "RemoteShell registers itself with MiviVia, which needs a logged-in instance");
        RemoteCommandResult ok = shell.processRemoteCommand("add 2 3");
        assertEquals(RemoteCommandResult.ResultCode.success, ok.resultCode);
        assertEquals("5", ok.result.trim());
        assertEquals(RemoteCommandResult.ResultCode.malformedCommand, shell.processRemoteCommand("add 2").resultCode);
    }
}
