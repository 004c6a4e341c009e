package io.miviVia.cli;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds shells over handler objects: every public {@link Command} method of the handlers becomes a command,
 * next to the built-in "?" commands ({@code ?list}/{@code ?l}, {@code ?help}). The factories return null
 * when the shell cannot be created.
 */
public final class ShellFactory {
    private static final Logger LOG = Logger.getLogger(ShellFactory.class.getSimpleName());

    private ShellFactory() {
    }

    /** A REST shell on 127.0.0.1:port (0 picks a free port); call {@link RESTShell#start()} to serve it. */
    public static RESTShell createRESTShell(int port, String basePath, String appName, Object... handlers) {
        // Null settings give a plain HTTP shell.
        return createHttpsRESTShell(port, basePath, appName, null, handlers);
    }

    /** As {@link #createRESTShell}, served over HTTPS when the settings are given and enabled. */
    public static RESTShell createHttpsRESTShell(int port, String basePath, String appName, RESTShell.HTTPSSettings httpsSettings,
                                                 Object... handlers) {
        try {
            // The app name is also the only path element, so it is the prompt. A null appName
            // makes List.of throw; that exception is caught below and null is returned.
            RESTShell shell = new RESTShell(commandTable(handlers), List.of(appName), port, basePath, httpsSettings, null);
            // Set after construction because no constructor takes it. commandLoop prints it as the
            // greeting.
            shell.appName = appName;
            return shell;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to create REST shell " + appName, ex);
            return null;
        }
    }

    /** A shell answering remote commands; it registers itself with MiviVia, which needs a login. */
    public static RemoteShell createRemoteShell(String prompt, String appName, Object... handlers) {
        try {
            // A null prompt makes List.of throw here, so the factory returns null.
            RemoteShell shell = new RemoteShell(commandTable(handlers), List.of(prompt));
            shell.appName = appName;
            return shell;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to create remote shell", ex);
            return null;
        }
    }

    /** A text shell reading commands from the socket and writing replies to it; run it with {@link Shell#commandLoop()}. */
    public static Shell createSocketShell(String prompt, String appName, Object handler, Socket socket) {
        try {
            Shell shell = new Shell(commandTable(handler), List.of(prompt));
            shell.appName = appName;
            // Replaces the console streams; the socket's bytes are read and written as UTF-8.
            shell.setIO(socket.getInputStream(), socket.getOutputStream());
            return shell;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to create socket shell", ex);
            return null;
        }
    }

    private static CommandTable commandTable(Object... handlers) {
        CommandTable table = new CommandTable();
        // The "?" prefix is the one Shell checks to print results as plain text rather than JSON.
        table.addHandler(new HelpCommands(table), "?");
        for (Object handler : handlers) {
            // Handler commands have an empty prefix and are typed by their bare name.
            table.addHandler(handler, "");
        }
        return table;
    }

    /** The built-in "?" commands. */
    static final class HelpCommands {
        private final CommandTable table;

        HelpCommands(CommandTable table) {
            this.table = table;
        }

        @Command(name = "list", abbreviation = "l", description = "List all commands")
        public List<String> list() {
            List<String> lines = new ArrayList<>();
            table.getCommandTable().forEach(command -> lines.add(summary(command)));
            return lines;
        }

        /**
         * This and the next method are both named help and differ only in the number of arguments.
         */
        @Command(description = "How to use the shell")
        public String help() {
            return "Enter a command name followed by its arguments; quote arguments that contain spaces. "
                    + "?l lists the commands, ?help <command> describes one, exit quits.";
        }

        @Command(description = "Describe a command")
        public List<String> help(@Param(name = "command", description = "Command name or abbreviation") String name) {
            List<String> lines = new ArrayList<>();
            for (ShellCommand command : table.getCommandTable()) {
                // Both "?list" and "list" find the built-in list command, and "l" finds it by its
                // abbreviation. Every matching command is described, so one name can give several
                // entries.
                if (command.isDenotedBy(name) || command.isDenotedBy(command.getPrefix() + name)) {
                    lines.add(summary(command));
                    for (ShellCommandParamSpec spec : command.getParamSpecs()) {
                        lines.add("\t" + spec.name() + " (" + spec.valueClass().getSimpleName() + ") " + spec.description());
                    }
                }
            }
            // An unknown name is answered with a single line instead of an error.
            if (lines.isEmpty()) {
                lines.add("Unknown command: " + name);
            }
            return lines;
        }

        private static String summary(ShellCommand command) {
            StringBuilder sb = new StringBuilder(command.getPrefix()).append(command.getName());
            // The abbreviation is shown only when it differs from the name.
            if (command.getAbbreviation() != null && !command.getAbbreviation().equals(command.getName())) {
                sb.append(" (").append(command.getPrefix()).append(command.getAbbreviation()).append(')');
            }
            for (ShellCommandParamSpec spec : command.getParamSpecs()) {
                sb.append(" <").append(spec.name()).append('>');
            }
            // The mark follows the last parameter, as in "?help <command> - Describe a command" or
            // "run <args>...".
            if (command.getMethod().isVarArgs()) {
                sb.append("...");
            }
            if (!command.getDescription().isEmpty()) {
                sb.append(" - ").append(command.getDescription());
            }
            return sb.toString();
        }
    }
}
