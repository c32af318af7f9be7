/*
 * Declares an empty final class with no members or behaviour.
 */
package app.media

class MediaUtils
