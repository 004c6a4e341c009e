/*
 * Command handler for the cli tests; ShellTest expects the two add overloads to be told apart by
 * argument count.
 */
package io.miviVia.cli;

/**
 * Handler used by the cli tests.
 */
public final class TestCommands {
    /**
     * Serializes as {"s":...,"count":...}: the key renames state only.
     */
    public record Status(@Field(key = "s") String state, @Field int count) {
    }

    @Command(description = "Greet someone", header = "Greeting %s")
    public String greet(@Param(name = "name") String name) {
        return "Hello, " + name;
    }

    @Command
    public int add(int a, int b) {
        return a + b;
    }

    @Command
    public int add(int a, int b, int c) {
        return a + b + c;
    }

    @Command
    public Status status() {
        return new Status("ok", 3);
    }
}
