/*
 * Declares an abstract base class with no members, constructors or behaviour of its own.
 */
package app.base

abstract class AbstractBase
