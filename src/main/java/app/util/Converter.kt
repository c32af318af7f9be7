/*
 * Generic interface with no members, so nothing here uses T.
 */
package app.util

public interface Converter<T>
