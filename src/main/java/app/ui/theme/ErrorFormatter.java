/*
 * A message "parse failed" and a body "{}" give "parse failed", a newline, then "{}".
 */
package app.ui.theme;

/**
 * Joins an error message and the data it is about, for the user and for tracing.
 */
public class ErrorFormatter {
    public static String format(String message, String body) {
        return message + "\n" + body;
    }
}
