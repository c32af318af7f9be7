/*
 * Declares an empty interface extending ExtendedContract, a sibling of ReadContract with no
 * members.
 */
package app.contracts

interface WriteContract : ExtendedContract
