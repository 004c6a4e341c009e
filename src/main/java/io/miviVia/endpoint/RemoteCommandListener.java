package io.miviVia.endpoint;

import io.miviVia.common.RemoteCommandResult;

/**
 * Executes command lines sent by an MCP. Return RemoteCommandResult.notProcessed() to let the next
 * listener try.
 */
public interface RemoteCommandListener {
    /**
     * Any result other than notProcessed ends the search; later listeners never see the command.
     */
    RemoteCommandResult processRemoteCommand(String commandLine);
}
