/*
 * Width and height, in the same float units as Point coordinates.
 */
package diagram.geometry

data class Size(val width: Float, val height: Float)
