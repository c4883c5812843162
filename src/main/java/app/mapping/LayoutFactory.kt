/*
 * Builds a DotLayoutEngine for graph diagrams. When no per-node size function is passed, every
 * node gets the default size through a resolver that ignores the id.
 */
package app.mapping

import diagram.geometry.Size
import model.GraphDiagram
import diagram.model.NodeId
import diagram.layout.DiagramUpdater

object LayoutFactory {
    fun create(defaultNodeSize: Size, nodeSize: ((NodeId) -> Size)?): DiagramUpdater<GraphDiagram> {
        val resolver = nodeSize ?: ConstantResolver(defaultNodeSize)
        return DotLayoutEngine(defaultNodeSize = defaultNodeSize, nodeSizer = resolver)
    }

    private class ConstantResolver(private val size: Size) : (NodeId) -> Size {
        override fun invoke(id: NodeId): Size = size
    }
}
