/*
 * Runs shell commands received from remote callers and returns their output as text in a
 * RemoteCommandResult. processRemoteCommand tokenises the line, looks up the command, converts the
 * tokens to the method's parameter types and invokes it. The reply is an optional formatted header
 * followed by the converted result. For commands that are not built-in, the result first goes
 * through JsonOutputMapper.
 */
package io.miviVia.cli;

import io.miviVia.MiviVia;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.endpoint.RemoteCommandListener;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * The RemoteShell is a version of the {@link Shell} that is capable of receiving commands from remote locations via the {@link RemoteCommandListener}
 * interface.
 */
public final class RemoteShell extends Shell implements RemoteCommandListener {
    private static final  Logger LOG = Logger.getLogger(RemoteShell.class.getSimpleName());

    @Override
    public RemoteCommandResult processRemoteCommand(String commandLine) {
        if (commandLine.trim().equals("?"))
            return RemoteCommandResult.success(String.format("This is the %1$s, for more information on the Shell, enter ?help", appName));
        // An empty token list or an empty command name falls through to notProcessed rather than
        // reporting an error.
        var tokens=Token.tokenize(commandLine);
        if (!tokens.isEmpty()) {
            String commandName = tokens.get(0).string();
            if (commandName != null && !commandName.isEmpty()) {
                try {
                    ShellCommand commandToInvoke = commandTable.getCommand(commandName, tokens);
                    Class<?>[] paramClasses = commandToInvoke.getMethod().getParameterTypes();
                    Object[] parameters = inputConverter.convertToParameters(tokens, paramClasses, commandToInvoke.getMethod().isVarArgs());
                    StringBuilder sb = new StringBuilder();
                    appendHeader(sb, commandToInvoke.getHeader(), parameters);
                    Object result = commandToInvoke.invoke(parameters);
                    if (result != null) {
                        result = outputConverter.convertOutput(result);
                        // Built-in commands, those whose prefix starts with "?", keep their
                        // converted output without JSON mapping.
                        if (!isBuiltInCommand(commandToInvoke)) {
                            result = JsonOutputMapper.toJsonValue(result);
                        }
                        appendOutput(sb, result, outputConverter);
                    }
                    return RemoteCommandResult.success(sb.toString());
                } catch (Exception ex) {
                    return RemoteCommandResult.malformedCommand(ex.getMessage());
                }
            }
        }
        return RemoteCommandResult.notProcessed();
    }

    /**
     * Top-level arrays and collections are flattened: each element is printed at indent 0 with no
     * "Array" or "Collection" label. Only nested ones get a label.
     */
    private void appendOutput(StringBuilder sb, Object obj, OutputConversionEngine oce) {
        if (obj == null)
            return;
        if (!(obj instanceof JSONObject) && !(obj instanceof JSONArray))
            obj = oce.convertOutput(obj);
        if (obj.getClass().isArray()) {
            int length = Array.getLength(obj);
            for (int i = 0; i < length; ++i)
                appendOutput(sb, Array.get(obj, i), 0, oce);
        } else if (obj instanceof Collection) {
            for (Object elem : (Collection<?>) obj)
                appendOutput(sb, elem, 0, oce);
        } else {
            appendOutput(sb, obj, 0, oce);
        }
    }

    /**
     * Each nesting level adds one tab before the line. Example: a nested list [2, 3] inside a
     * top-level list prints "Collection", then "\t2" and "\t3".
     */
    private void appendOutput(StringBuilder sb, Object obj, int indent, OutputConversionEngine oce) {
        if (obj == null)
            return;
        if (!(obj instanceof JSONObject) && !(obj instanceof JSONArray))
            obj = oce.convertOutput(obj);

        sb.append("\t".repeat(Math.max(0, indent)));
        // The output converter may return null, which is printed as "(null)".
        if (obj == null) println(sb, "(null)");
        else if (obj instanceof JSONObject || obj instanceof JSONArray) println(sb, obj);
        else if (obj.getClass().isPrimitive() || obj instanceof String) println(sb, obj);

        else if (obj.getClass().isArray()) {
            println(sb, "Array");
            int length = Array.getLength(obj);
            for (int i = 0; i < length; ++i)
                appendOutput(sb, Array.get(obj, i), indent + 1, oce);
        } else if (obj instanceof Collection) {
            println(sb, "Collection");
            for (Object elem : (Collection<?>) obj)
                appendOutput(sb, elem, indent + 1, oce);
        } else if (obj instanceof Throwable) {
            println(sb, obj);
        } else {
            println(sb, obj);
        }
    }

    private void print(StringBuilder sb, Object x) {
        sb.append(x);
    }

    private void println(StringBuilder sb, Object x) {
        sb.append(x).append(System.lineSeparator());
    }

    /**
     * The header is a format string, and the converted parameters are its arguments.
     */
    private void appendHeader(StringBuilder sb, String header, Object[] parameters) {
        if (header != null && !header.isEmpty())
            println(sb, String.format(header, parameters));
    }

    public RemoteShell(CommandTable commandTable, List<String> path) {
        super(commandTable, path);
        // Registering with the MiviVia instance at construction lets the shell receive remote
        // commands as soon as it is built.
        MiviVia.getInstance().addRemoteCommandListener(this);
    }

    private boolean isBuiltInCommand(ShellCommand command) {
        String prefix = command.getPrefix();
        return prefix != null && prefix.startsWith("?");
    }
}
