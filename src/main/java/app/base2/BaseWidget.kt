/*
 * Abstract base class with no members, so it is only usable by extending it.
 */
package app.base2

public abstract class BaseWidget
