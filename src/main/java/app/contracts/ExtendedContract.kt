/*
 * Declares an empty interface extending Contract, itself extended by ReadContract and
 * WriteContract.
 */
package app.contracts

interface ExtendedContract : Contract
