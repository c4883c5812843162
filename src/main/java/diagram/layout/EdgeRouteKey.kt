package diagram.layout

import diagram.model.NodeId

/** Key for indexing routes by edge identity. */
data class EdgeRouteKey(val from: NodeId, val to: NodeId, val ordinal: Int)
