/*
 * Bundles three java.lang.reflect.Method references, labelled get, set and clear, as read-only
 * properties.
 */
package app.reflect

import java.lang.reflect.Method

class MethodHolder(val getMethod: Method, val setMethod: Method, val clearMethod: Method)
