package io.miviVia.cli;

import java.lang.reflect.Array;
import java.util.Base64;
import java.util.List;

/**
 * Converts the text of command arguments to the Java types of the command's parameters.
 */
public class InputConversionEngine {

    /**
     * Converts one value: String, the primitives and their wrappers, enums (by constant name), byte[] (Base64),
     * other arrays (comma-separated elements), and any class with a public (String) constructor.
     */
    public Object convertInput(String value, Class<?> target) throws CLIException {
        try {
            // These targets get the raw text, untrimmed, so surrounding spaces in a String
            // argument survive.
            if (target == String.class || target == Object.class || target == CharSequence.class) return value;
            // Number text is trimmed first, so " 42 " parses as 42.
            if (target == int.class || target == Integer.class) return Integer.parseInt(value.trim());
            if (target == long.class || target == Long.class) return Long.parseLong(value.trim());
            if (target == double.class || target == Double.class) return Double.parseDouble(value.trim());
            if (target == float.class || target == Float.class) return Float.parseFloat(value.trim());
            if (target == short.class || target == Short.class) return Short.parseShort(value.trim());
            if (target == byte.class || target == Byte.class) return Byte.parseByte(value.trim());
            if (target == boolean.class || target == Boolean.class) return parseBoolean(value.trim());
            // A char needs exactly one character and is not trimmed. Any other length falls
            // through to the String-constructor lookup, which Character lacks, so it ends as a
            // conversion error.
            if ((target == char.class || target == Character.class) && value.length() == 1) return value.charAt(0);
            // Enum names are case-sensitive. An unknown name throws IllegalArgumentException,
            // which is reported as a conversion failure.
            if (target.isEnum()) return enumConstant(value.trim(), target);
            // Checked before the general array branch, so byte[] takes Base64 text, not
            // comma-separated numbers.
            if (target == byte[].class) return Base64.getDecoder().decode(value.trim());
            if (target.isArray()) {
                // Empty text gives an empty array, not one empty element. Limit -1 keeps trailing
                // empty parts, so "a,," gives three elements. Elements are not trimmed here;
                // number targets trim their own text.
                String[] parts = value.isEmpty() ? new String[0] : value.split(",", -1);
                Object array = Array.newInstance(target.getComponentType(), parts.length);
                for (int i = 0; i < parts.length; i++) {
                    Array.set(array, i, convertInput(parts[i], target.getComponentType()));
                }
                return array;
            }
            // Last resort: any class with a public (String) constructor, for example BigDecimal or
            // File.
            return target.getConstructor(String.class).newInstance(value);
        } catch (CLIException ex) {
            // Passed through unwrapped, so a failing array element keeps its own message instead
            // of being wrapped a second time.
            throw ex;
        } catch (Exception ex) {
            throw new CLIException("Cannot convert \"" + value + "\" to " + target.getSimpleName(), ex);
        }
    }

    /**
     * Converts the argument tokens of a command line (all tokens after the command word) to the parameters of
     * a method; with varargs, the trailing tokens become the last parameter's array.
     */
    public Object[] convertToParameters(List<Token> tokens, Class<?>[] paramTypes, boolean isVarArgs) throws CLIException {
        Object[] parameters = new Object[paramTypes.length];
        // With varargs the last parameter collects the leftover tokens. tokens must hold at least
        // fixed + 1 entries, or get() throws IndexOutOfBoundsException.
        int fixed = isVarArgs ? paramTypes.length - 1 : paramTypes.length;
        for (int i = 0; i < fixed; i++) {
            parameters[i] = convertInput(tokens.get(i + 1).string(), paramTypes[i]);
        }
        if (isVarArgs) {
            Class<?> elementType = paramTypes[fixed].getComponentType();
            // Example: 3 parameters with varargs gives fixed = 2; 5 tokens then give a varargs
            // array of 5 - 1 - 2 = 2 elements.
            Object varArgs = Array.newInstance(elementType, tokens.size() - 1 - fixed);
            for (int i = 0; i < Array.getLength(varArgs); i++) {
                Array.set(varArgs, i, convertInput(tokens.get(fixed + 1 + i).string(), elementType));
            }
            parameters[fixed] = varArgs;
        }
        return parameters;
    }

    private static Boolean parseBoolean(String value) throws CLIException {
        // Only "true" or "false", in any case, are accepted. Boolean.parseBoolean alone would turn
        // any other text into false.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(value);
        }
        throw new CLIException("Cannot convert \"" + value + "\" to boolean");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConstant(String value, Class<?> target) {
        // The raw cast is needed because the enum type is known only at run time.
        return Enum.valueOf((Class) target, value);
    }
}
