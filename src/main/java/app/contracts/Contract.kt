/*
 * Declares an empty marker interface, the root that ExtendedContract builds on.
 */
package app.contracts

interface Contract
