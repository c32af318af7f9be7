/*
 * Declares an interface exposing two String accessors, one for a token and one for a secret.
 */
package app.identity

interface Credentials {
    fun getToken(): String
    fun getSecret(): String
}
