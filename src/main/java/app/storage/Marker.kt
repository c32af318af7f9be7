/*
 * Declares an empty marker interface with no members.
 */
package app.storage

interface Marker
