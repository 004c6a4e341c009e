package io.miviVia.cli;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

/**
 * Describes one parameter of a command, from its {@link Param} annotation; without one it is named p1, p2, ...
 *
 * @param position zero-based index of the parameter in the method
 */
public record ShellCommandParamSpec(String name, Class<?> valueClass, String description, int position) {

    static ShellCommandParamSpec[] forMethod(Method method) {
        // A varargs parameter has an array type here, so its valueClass is, for example, String[].
        Parameter[] parameters = method.getParameters();
        ShellCommandParamSpec[] specs = new ShellCommandParamSpec[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Param param = parameters[i].getAnnotation(Param.class);
            // The fallback name counts from 1, while position counts from 0. The third parameter
            // is named p3 and has position 2.
            String name = param != null ? param.name() : String.format("p%d", i + 1);
            String description = param != null ? param.description() : "";
            specs[i] = new ShellCommandParamSpec(name, parameters[i].getType(), description, i);
        }
        return specs;
    }
}
