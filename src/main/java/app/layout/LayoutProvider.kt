package app.layout

/**
 * Implementers supply a LayoutSpec on request through a single getParams call.
 */
public interface LayoutProvider {

    public fun getParams(): LayoutSpec
}
