/*
 * Interface with no members; types take on this label just by implementing it.
 */
package app.marker

public interface Marker
