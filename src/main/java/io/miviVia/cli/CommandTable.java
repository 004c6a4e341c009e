package io.miviVia.cli;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The commands a shell knows: every {@link Command} method of its handlers, each under the handler's prefix.
 */
public class CommandTable {
    private final List<ShellCommand> commands = new ArrayList<>();

    public List<ShellCommand> getCommandTable() {
        return Collections.unmodifiableList(commands);
    }

    /** Adds the handler's public {@link Command} methods, sorted by name. */
    void addHandler(Object handler, String prefix) {
        List<ShellCommand> added = new ArrayList<>();
        // getMethods() returns only public methods, inherited ones included, in no fixed order;
        // the sort below gives a stable order.
        for (Method method : handler.getClass().getMethods()) {
            if (method.isAnnotationPresent(Command.class)) {
                added.add(new ShellCommand(handler, method, prefix));
            }
        }
        // Overloads of one name end up side by side, fewest parameters first. Each handler's batch
        // is appended after the earlier ones, so table order follows registration order.
        added.sort(Comparator.comparing(ShellCommand::getName).thenComparingInt(c -> c.getParamSpecs().length));
        commands.addAll(added);
    }

    /**
     * Finds the command named by the first token (name or abbreviation, with its prefix) that takes the
     * remaining tokens as arguments. When several fit, one without varargs taking exactly that many wins.
     */
    public ShellCommand getCommand(String discriminator, List<Token> tokens) throws CLIException {
        // Token 0 is the command word, so a line of 3 tokens carries 2 arguments.
        int argCount = tokens.size() - 1;
        List<ShellCommand> named = commands.stream().filter(c -> c.isDenotedBy(discriminator)).toList();
        if (named.isEmpty()) {
            throw new CLIException("Unknown command: " + discriminator);
        }
        List<ShellCommand> fitting = named.stream().filter(c -> c.takesArguments(argCount)).toList();
        // Varargs only breaks ties. If a fixed-arity candidate also fits, every varargs candidate
        // is dropped. If all candidates are varargs they stay, and more than one of them is
        // ambiguous.
        if (fitting.size() > 1 && fitting.stream().anyMatch(c -> !c.getMethod().isVarArgs())) {
            fitting = fitting.stream().filter(c -> !c.getMethod().isVarArgs()).toList();
        }
        if (fitting.isEmpty()) {
            throw new CLIException("No command " + discriminator + " takes " + argCount + " argument(s)");
        }
        if (fitting.size() > 1) {
            throw new CLIException("Ambiguous command " + discriminator + " with " + argCount + " argument(s)");
        }
        return fitting.getFirst();
    }
}
