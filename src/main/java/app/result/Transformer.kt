/*
 * Declares a one-method interface mapping a Request to a nullable result of any type.
 */
package app.result

interface Transformer {
    fun transform(request: Request): Any?
}
