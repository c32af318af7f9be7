/*
 * Declares an empty interface extending ExtendedContract, with no members of its own.
 */
package app.contracts

interface ReadContract : ExtendedContract
