/*
 * Enumerates three values, Inherit, SecureOn and SecureOff, with ordinals 0, 1 and 2 in that
 * order.
 */
package app.security

enum class SecureMode {
    Inherit,
    SecureOn,
    SecureOff
}
