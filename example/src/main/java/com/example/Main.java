/*
 * Prints two greetings through Greeter, which joins a prefix read once from the hello system
 * property with a name that defaults to world; greet(other) appends " and " plus the other name.
 */
package com.example;

public class Main {
    public static void main(String[] args) {
        System.out.println(Greeter.create().greet());
        System.out.println(new Greeter("Ada").greet("Bob"));
    }
}

class Greeter {
    static final String HELLO = System.getProperty("hello", "Hello, ");
    String name;

    Greeter() {
        this("world");
    }

    Greeter(String name) {
        this.name = name;
    }

    static Greeter create() {
        return new Greeter();
    }

    String greet() {
        return HELLO + name;
    }

    String greet(String other) {
        return greet() + " and " + other;
    }

    void unused() {
    }
}
