package io.miviVia.cli;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One entry of a {@link CommandTable}: a {@link Command} method bound to its handler object.
 */
public class ShellCommand {
    private final Object handler;
    private final Method method;
    private final String prefix;
    private final String name;
    private final String abbreviation;
    private final String description;
    private final String header;
    private final String category;
    private final ShellCommandParamSpec[] paramSpecs;

    ShellCommand(Object handler, Method method, String prefix) {
        Command command = method.getAnnotation(Command.class);
        this.handler = handler;
        this.method = method;
        this.prefix = prefix;
        // A blank name in the annotation falls back to the method name.
        this.name = command.name().isBlank() ? method.getName() : command.name();
        // A blank abbreviation is stored as null, which isDenotedBy and the help listing test for.
        this.abbreviation = command.abbreviation().isBlank() ? null : command.abbreviation();
        this.description = command.description();
        // Only an empty header becomes null; a header of spaces is kept and printed.
        this.header = command.header().isEmpty() ? null : command.header();
        this.category = command.category();
        this.paramSpecs = ShellCommandParamSpec.forMethod(method);
        // Needed so invoke can call public methods declared in handler classes that are not
        // themselves public.
        method.setAccessible(true);
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    /** Returns null when the command has no abbreviation. */
    public String getAbbreviation() {
        return abbreviation;
    }

    public String getDescription() {
        return description;
    }

    /** Returns null when the command has no header. */
    public String getHeader() {
        return header;
    }

    public String getCategory() {
        return category;
    }

    public Method getMethod() {
        return method;
    }

    public ShellCommandParamSpec[] getParamSpecs() {
        return paramSpecs;
    }

    /** True if the word typed on a command line names this command, by name or by abbreviation. */
    boolean isDenotedBy(String discriminator) {
        // The prefix is part of both forms, so with prefix "?" the words "?list" and "?l" match,
        // but "list" and "l" do not.
        return discriminator.equals(prefix + name) || (abbreviation != null && discriminator.equals(prefix + abbreviation));
    }

    /** True if this command can be called with the given number of arguments; a varargs array may be empty. */
    boolean takesArguments(int count) {
        int arity = paramSpecs.length;
        // For (String, String...) the arity is 2, so 1, 2 or more arguments match. Without varargs
        // the count must be exact.
        return method.isVarArgs() ? count >= arity - 1 : count == arity;
    }

    /**
     * Runs the command. An exception thrown by the command is returned, not thrown, so callers can report it
     * as the command's failure; failures to call the method at all are thrown.
     */
    public Object invoke(Object[] args) throws CLIException {
        try {
            return method.invoke(handler, args);
        } catch (InvocationTargetException ex) {
            return ex.getCause();
        } catch (IllegalAccessException | IllegalArgumentException ex) {
            // IllegalArgumentException comes up when the number or the types of the arguments do
            // not fit the method.
            throw new CLIException("Cannot invoke " + prefix + name + ": " + ex.getMessage(), ex);
        }
    }
}
