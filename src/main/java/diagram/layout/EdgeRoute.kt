package diagram.layout

import diagram.geometry.Point
import diagram.model.NodeId

/**
 * A computed path for a single edge.
 *
 * Routes are open polylines between the edge's two endpoints:
 * `points.size >= 2` is required.
 */
data class EdgeRoute(
    val from: NodeId,
    val to: NodeId,
    val points: List<Point>,
    val shape: RouteShape = RouteShape.Polyline
) {
    init {
        // Rejects empty and single-point routes; an invalid list fails at construction with
        // IllegalArgumentException.
        require(points.size >= 2) { "EdgeRoute must have at least 2 points" }
    }
}
