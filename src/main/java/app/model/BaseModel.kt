/*
 * Declares an empty open class that other classes may subclass.
 */
package app.model

open class BaseModel
