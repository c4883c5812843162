package app.mapping

import geometry.Size
import model.GraphDiagram
import model.NodeId
import diagram.layout.DiagramUpdater

object LayoutFactory {
    fun create(defaultNodeSize: Size, nodeSize: ((NodeId) -> Size)?): DiagramUpdater<GraphDiagram> {
        // A supplied resolver replaces the default size entirely; the default is still passed to
        // the engine.
        val resolver = nodeSize ?: ConstantResolver(defaultNodeSize)
        return DotLayoutEngine(defaultNodeSize = defaultNodeSize, nodeSize = resolver)
    }

    /**
     * Returns the same size for every node id.
     */
    private class ConstantResolver(private val size: Size) : (NodeId) -> Size {
        override fun invoke(id: NodeId): Size = size
    }
}
