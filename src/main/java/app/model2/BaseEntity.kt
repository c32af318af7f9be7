/*
 * Declares an open class with no members, so subclasses supply everything.
 */
package app.model2

open class BaseEntity
