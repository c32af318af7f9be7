/*
 * Declares a one-method callback interface whose onFinished takes no arguments and returns
 * nothing.
 */
package app.callbacks2

interface Completable {
    fun onFinished()
}
