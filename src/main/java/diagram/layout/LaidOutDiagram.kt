package diagram.layout

import diagram.geometry.Rect
import diagram.model.Diagram
import diagram.model.NodeId

/**
 * A [Diagram] paired with computed geometry.
 *
 * [layoutState] is the engine-internal positional state. By default it is
 * built from [nodePositions], [edgeRoutes] and [bounds].
 */
data class LaidOutDiagram(
    val source: Diagram,
    val nodePositions: Map<NodeId, Rect>,
    val edgeRoutes: List<EdgeRoute>,
    val clusterRects: Map<NodeId, Rect> = emptyMap(),
    val bounds: Rect,
    val seq: Long = 0L,
    val layoutState: LayoutState = LayoutState.createState(nodePositions, edgeRoutes, bounds)
)
