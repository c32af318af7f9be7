/*
 * Declares an empty marker interface with no members.
 */
package app.events

interface EventTag
