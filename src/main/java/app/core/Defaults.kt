/*
 * Declares an empty singleton object with no properties or functions.
 */
package app.core

object Defaults
