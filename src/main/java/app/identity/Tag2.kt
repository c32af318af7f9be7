/*
 * Declares an empty marker interface with no members.
 */
package app.identity

interface Tag2
