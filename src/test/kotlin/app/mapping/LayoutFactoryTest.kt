package app.mapping

import diagram.geometry.Size
import diagram.model.NodeId
import diagram.options.LayoutOptions
import graph.Edge
import graph.Node
import model.GraphDiagram
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LayoutFactoryTest {
    private fun id(name: String) = NodeId(name)

    private fun graph(nodes: String, vararg edges: String) = GraphDiagram(
        nodes = nodes.split(' ').map { Node(id(it)) },
        edges = edges.map { it.split('>').let { (a, b) -> Edge(id(a), id(b)) } },
    )

    private fun engine() = LayoutFactory.create(Size(100f, 40f), null)

    @Test
    fun `ranked layout places each rank below the one before and routes every edge`() {
        val diagram = graph("a b c d", "a>b", "a>c", "b>d", "c>d")
        val laidOut = engine().update(null, diagram, LayoutOptions())
        val rects = laidOut.nodePositions
        assertEquals(setOf("a", "b", "c", "d"), rects.keys.map { it.value }.toSet())
        for (upper in listOf("b", "c")) {
            assertTrue(rects.getValue(id(upper)).top >= rects.getValue(id("a")).bottom)
            assertTrue(rects.getValue(id("d")).top >= rects.getValue(id(upper)).bottom)
        }
        assertEquals(4, laidOut.edgeRoutes.size)
        assertTrue(laidOut.edgeRoutes.all { it.points.size >= 2 })
    }
}
