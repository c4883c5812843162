/*
 * Holds a snapshot's node rectangles, edge routes keyed by endpoints plus ordinal, overall bounds
 * and a private set of dirty edge keys; createState builds it from a flat route list, and empty()
 * gives zero-size bounds at the origin.
 */
package diagram.layout

import diagram.geometry.Point
import diagram.geometry.Rect
import diagram.geometry.Size
import diagram.model.NodeId

/**
 * The engine's positional output for a diagram snapshot.
 */
data class LayoutState(
    val nodePositions: Map<NodeId, Rect>,
    val edgeRoutesByKey: Map<EdgeRouteKey, EdgeRoute>,
    val bounds: Rect,
    private val dirtyEdgeKeys: Set<EdgeRouteKey> = emptySet()
) {
    companion object {
        fun empty(): LayoutState =
            LayoutState(
                emptyMap(),
                emptyMap(),
                Rect(Point(0f, 0f), Size(0f, 0f))
            )

        /**
         * Indexes [edgeRoutes] by key; routes sharing the same endpoints are
         * numbered in list order.
         */
        fun createState(
            nodePositions: Map<NodeId, Rect>,
            edgeRoutes: List<EdgeRoute>,
            bounds: Rect,
            dirtyEdgeKeys: Set<EdgeRouteKey> = emptySet()
        ): LayoutState {
            // Counts routes per ordered endpoint pair, so parallel edges get distinct keys: routes
            // A→B, A→B, B→A become (A,B,0), (A,B,1), (B,A,0).
            val ordinals = linkedMapOf<Pair<NodeId, NodeId>, Int>()
            val routesByKey = linkedMapOf<EdgeRouteKey, EdgeRoute>()
            edgeRoutes.forEach { route ->
                val endpoints = route.from to route.to
                val ordinal = ordinals[endpoints] ?: 0
                ordinals[endpoints] = ordinal + 1
                routesByKey[EdgeRouteKey(route.from, route.to, ordinal)] = route
            }
            // The node map is copied, so later changes to the caller's map do not reach this
            // state.
            return LayoutState(LinkedHashMap(nodePositions), routesByKey, bounds, dirtyEdgeKeys)
        }
    }
}
