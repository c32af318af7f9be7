/*
 * Declares an empty final class with no members or behaviour.
 */
package app.storage

class StoreUtils
