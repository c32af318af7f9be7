/*
 * Static helper, never instantiated; it changes the caller's builder in place, and a null value
 * appends as "null".
 */
package com.evdevio.walnut.app.apimodels;

/** Ends a toString: appends the last value and the closing text, and returns the whole. */
final class StringFormatter {
    private StringFormatter() {
    }

    static String format(StringBuilder stringBuilder, Object value, String end) {
        stringBuilder.append(value);
        stringBuilder.append(end);
        return stringBuilder.toString();
    }
}
