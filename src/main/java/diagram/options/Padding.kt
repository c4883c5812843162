/*
 * Horizontal and vertical padding; LayoutOptions defaults both to 20.
 */
package diagram.options

data class Padding(val horizontal: Float, val vertical: Float)
