/*
 * A 2D position as a pair of float coordinates, used by rects and edge routes.
 */
package diagram.geometry

data class Point(val x: Float, val y: Float)
