/*
 * Lists the curve styles an EdgeRoute can take; Polyline is its default.
 */
package diagram.layout

enum class RouteShape {
    Polyline,
    Bezier,
    Orthogonal
}
