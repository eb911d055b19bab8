package com.rafalzajfert.androidlogger;

/**
 * Stand-in for the AndroidLogger library (no registry here serves it): each call writes one line,
 * its level and then the messages joined by spaces, or the formatted text, to standard output.
 */
public final class Logger {

    private Logger() {
    }

    public static void verbose(Object... messages) {
        print("VERBOSE", messages);
    }

    public static void verboseF(String format, Object... args) {
        print("VERBOSE", String.format(format, args));
    }

    public static void debug(Object... messages) {
        print("DEBUG", messages);
    }

    public static void warning(Object... messages) {
        print("WARNING", messages);
    }

    public static void error(Object... messages) {
        print("ERROR", messages);
    }

    private static void print(String level, Object... messages) {
        StringBuilder line = new StringBuilder(level);
        for (Object message : messages) {
            line.append(' ').append(message);
        }
        System.out.println(line);
    }
}
