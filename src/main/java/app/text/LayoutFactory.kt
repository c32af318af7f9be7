/*
 * Turns a LayoutRequest into an Android StaticLayout through one createLayout method.
 */
package app.text

import android.text.StaticLayout

public interface LayoutFactory {

    public fun createLayout(request: LayoutRequest): StaticLayout
}
