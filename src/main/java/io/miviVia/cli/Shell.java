/*
 * Runs an interactive read-evaluate-print loop over a CommandTable. commandLoop reads each line
 * and hands it to processLine. processLine tokenizes the line, looks up the command, converts the
 * argument tokens to parameter values, invokes the command and prints the result. A CLIException
 * or RuntimeException from any line is caught back in the loop, so one bad line does not end the
 * session.
 */
package io.miviVia.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A text shell over a command table: it reads command lines, runs the commands and prints their results,
 * each result on one line as JSON or plain text. Subclasses serve the same table over other transports.
 */
public class Shell {
    private static final Logger LOG = Logger.getLogger(Shell.class.getSimpleName());

    protected final CommandTable commandTable;
    private final List<String> path;
    protected String appName;
    protected final InputConversionEngine inputConverter = new InputConversionEngine();
    protected final OutputConversionEngine outputConverter = new OutputConversionEngine();

    /**
     * These default to the process's standard streams. setIO replaces both with another pair of
     * streams, such as a socket's, and has to be called before commandLoop.
     */
    private BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    private PrintWriter output = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);

    public Shell(CommandTable commandTable, List<String> path) {
        this.commandTable = commandTable;
        this.path = List.copyOf(path);
    }

    void setIO(InputStream in, OutputStream out) {
        this.input = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        this.output = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
    }

    /**
     * Prints the greeting (the app name), then prompts with the path joined by "/" plus "> " and runs each
     * line read, until "exit" or the end of input. A failing line prints one "Error: ..." line.
     */
    public void commandLoop() throws IOException {
        output.println(appName);
        String prompt = String.join("/", path) + "> ";
        while (true) {
            output.print(prompt);
            // The writer flushes on its own only on println, so the prompt, written with print,
            // needs this flush to appear before readLine blocks.
            output.flush();
            String line = input.readLine();
            // Only the word "exit", with surrounding spaces ignored, ends the loop; "EXIT" is
            // treated as a command.
            if (line == null || line.trim().equals("exit")) {
                return;
            }
            try {
                processLine(line);
            } catch (CLIException | RuntimeException ex) {
                LOG.log(Level.FINE, "Command failed", ex);
                output.println("Error: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
            }
        }
    }

    private void processLine(String line) throws CLIException {
        // Handled before tokenizing because "?" on its own names no command in the table; "?l" and
        // "?help" go through the normal lookup.
        if (line.trim().equals("?")) {
            output.println("Enter ?l to list the commands, ?help <command> for help on one, exit to quit.");
            return;
        }
        List<Token> tokens = Token.tokenize(line);
        // A blank line yields no tokens and is ignored instead of being reported as an unknown
        // command.
        if (tokens.isEmpty()) {
            return;
        }
        ShellCommand command = commandTable.getCommand(tokens.getFirst().string(), tokens);
        Object[] parameters = inputConverter.convertToParameters(tokens, command.getMethod().getParameterTypes(),
                command.getMethod().isVarArgs());
        if (command.getHeader() != null) {
            // The header is formatted with the converted values, not the raw text, so a %d in the
            // header works for an int parameter.
            output.println(String.format(command.getHeader(), parameters));
        }
        Object result = command.invoke(parameters);
        if (result instanceof Throwable failure) {
            // ShellCommand.invoke returns the command's own exception instead of throwing it;
            // rethrowing it as a CLIException makes commandLoop print it as an "Error:" line.
            throw new CLIException(failure.getMessage() != null ? failure.getMessage() : failure.toString(), failure);
        }
        if (result == null) {
            return;
        }
        result = outputConverter.convertOutput(result);
        // Built-in "?" commands print plain text, with a list printed one entry per line, so ?l
        // shows one command per line. Every handler command prints its result as a single JSON
        // line, even when the result is a list.
        if (!command.getPrefix().startsWith("?")) {
            output.println(JsonOutputMapper.toJsonValue(result));
        } else if (result instanceof Collection<?> lines) {
            lines.forEach(output::println);
        } else {
            output.println(result);
        }
    }
}
