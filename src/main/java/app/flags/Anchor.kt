/*
 * Declares an empty marker interface with no members.
 */
package app.flags

interface Anchor
