package app.mapping

import diagram.geometry.Point
import diagram.geometry.Size
import diagram.layout.LaidOutDiagram
import diagram.layout.RouteShape
import diagram.model.NodeId
import diagram.options.LayoutOptions
import diagram.options.RankDir
import graph.Edge
import graph.Node
import model.GraphDiagram
import model.GraphSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LayoutFactoryTest {
    private fun id(name: String) = NodeId(name)

    private fun graph(nodes: String, vararg edges: String, rankDir: RankDir? = null) = GraphDiagram(
        nodes = nodes.split(' ').map { Node(id(it)) },
        edges = edges.map { it.split('>').let { (a, b) -> Edge(id(a), id(b)) } },
        settings = GraphSettings(rankDir),
    )

    private fun LaidOutDiagram.rect(name: String) = nodePositions.getValue(id(name))

    private fun LaidOutDiagram.route(from: String, to: String) = edgeRoutes.single { it.from == id(from) && it.to == id(to) }

    /**
     * Every node measures 100 by 40.
     */
    private fun engine() = LayoutFactory.create(Size(100f, 40f), null)

    @Test
    fun `ranked layout places each rank below the one before and routes every edge`() {
        val diagram = graph("a b c d", "a>b", "a>c", "b>d", "c>d")
        val laidOut = engine().update(null, diagram, LayoutOptions())
        val rects = laidOut.nodePositions
        assertEquals(setOf("a", "b", "c", "d"), rects.keys.map { it.value }.toSet())
        for (upper in listOf("b", "c")) {
            // b and c share the rank below a, and d lies below both.
            assertTrue(rects.getValue(id(upper)).top >= rects.getValue(id("a")).bottom)
            assertTrue(rects.getValue(id("d")).top >= rects.getValue(id(upper)).bottom)
        }
        // One route per edge, each with at least its two end points.
        assertEquals(4, laidOut.edgeRoutes.size)
        assertTrue(laidOut.edgeRoutes.all { it.points.size >= 2 })
    }

    @Test
    fun `a second update keeps the earlier boxes and places only the new nodes`() {
        val engine = engine()
        val first = engine.update(null, graph("a b", "a>b"), LayoutOptions())
        val second = engine.update(first, graph("a b c", "a>b", "b>c"), LayoutOptions())
        // The existing boxes are kept exactly. Only c is placed, below b.
        assertEquals(first.rect("a"), second.rect("a"))
        assertEquals(first.rect("b"), second.rect("b"))
        assertTrue(second.rect("c").top >= second.rect("b").bottom)
        // A node removed from the graph loses its box, and no edge detours around it.
        val third = engine.update(second, graph("a c", "a>c"), LayoutOptions())
        assertEquals(setOf(id("a"), id("c")), third.nodePositions.keys)
        // With b gone, a>c is a straight two-point route.
        assertEquals(2, third.route("a", "c").points.size)
    }

    @Test
    fun `an edge across ranks detours around a node in its way`() {
        val laidOut = engine().update(null, graph("a b c", "a>b", "b>c", "a>c"), LayoutOptions())
        val detour = laidOut.route("a", "c")
        // a>c crosses b's rank, so it becomes a six-point orthogonal route that passes right of b.
        assertEquals(6, detour.points.size)
        assertEquals(RouteShape.Orthogonal, detour.shape)
        assertTrue(detour.points[2].x > laidOut.rect("b").right)
        // Adjacent ranks keep a straight two-point route.
        assertEquals(2, laidOut.route("a", "b").points.size)
    }

    @Test
    fun `full layout ranks every node of a cycle and routes its back edge`() {
        val laidOut = engine().update(null, graph("a b c", "a>b", "b>c", "c>a"), LayoutOptions(cyclic = true))
        // The back edge c>a still leaves a, b and c in three descending ranks.
        assertTrue(laidOut.rect("b").top >= laidOut.rect("a").bottom)
        assertTrue(laidOut.rect("c").top >= laidOut.rect("b").bottom)
        assertTrue(laidOut.route("c", "a").points.size >= 2)
        // A self-loop adds no rank, so b stays beside c.
        val loop = engine().update(null, graph("a b c", "a>b", "a>c", "b>b"), LayoutOptions(cyclic = true))
        // The self-loop b>b does not push b down a rank.
        assertEquals(loop.rect("c").top, loop.rect("b").top)
    }

    @Test
    fun `rank constraints move the named nodes to one rank`() {
        // same puts b and c on one rank, and min puts d on the top rank with a.
        val attributes = mapOf(
            "dot.rank.0.kind" to "same", "dot.rank.0.nodes" to "b, c",
            "dot.rank.1.kind" to "min", "dot.rank.1.nodes" to "d",
        )
        // d must end up on a's rank even though the chain a>b>c>d would put it last.
        val laidOut = engine().update(null, graph("a b c d", "a>b", "b>c", "c>d"), LayoutOptions(cyclic = true, attributes = attributes))
        assertEquals(laidOut.rect("c").top, laidOut.rect("b").top)
        assertTrue(laidOut.rect("b").top > laidOut.rect("a").bottom)
        assertEquals(laidOut.rect("a").top, laidOut.rect("d").top)
    }

    @Test
    fun `rank direction orders the ranks and straight routes join the facing sides`() {
        // Each direction is checked for both rank order and the end points of the straight route.
        for (dir in RankDir.values()) {
            val laidOut = engine().update(null, graph("a b", "a>b"), LayoutOptions(rankDir = dir))
            val a = laidOut.rect("a")
            val b = laidOut.rect("b")
            val (start, end) = laidOut.route("a", "b").points
            // Vertical directions use centre x on the facing top or bottom sides; horizontal ones
            // use middle y on the facing left or right sides.
            val (expectedStart, expectedEnd) = when (dir) {
                RankDir.TB -> Point((a.left + a.right) / 2, a.bottom) to Point((b.left + b.right) / 2, b.top)
                RankDir.BT -> Point((a.left + a.right) / 2, a.top) to Point((b.left + b.right) / 2, b.bottom)
                RankDir.LR -> Point(a.right, (a.top + a.bottom) / 2) to Point(b.left, (b.top + b.bottom) / 2)
                RankDir.RL -> Point(a.left, (a.top + a.bottom) / 2) to Point(b.right, (b.top + b.bottom) / 2)
            }
            assertEquals(expectedStart, start, "$dir")
            assertEquals(expectedEnd, end, "$dir")
            when (dir) {
                RankDir.TB -> assertTrue(b.top > a.bottom)
                RankDir.BT -> assertTrue(b.bottom < a.top)
                RankDir.LR -> assertTrue(b.left > a.right)
                RankDir.RL -> assertTrue(b.right < a.left)
            }
        }
        // The graph's own direction applies only where the options leave it out.
        val fromGraph = engine().update(null, graph("a b", "a>b", rankDir = RankDir.LR), LayoutOptions())
        assertTrue(fromGraph.rect("b").left > fromGraph.rect("a").right)
        // The options ask for TB, which overrides the graph's LR.
        val fromOptions = engine().update(null, graph("a b", "a>b", rankDir = RankDir.LR), LayoutOptions(rankDir = RankDir.TB))
        assertTrue(fromOptions.rect("b").top > fromOptions.rect("a").bottom)
    }

    @Test
    fun `a fresh engine adopts the positions of a previous layout`() {
        val diagram = graph("a b", "a>b")
        val first = engine().update(null, diagram, LayoutOptions())
        // a is moved to 500, 500 in an otherwise unchanged copy of the first layout.
        val positions = first.nodePositions + (id("a") to first.rect("a").copy(origin = Point(500f, 500f)))
        val moved = LaidOutDiagram(diagram, positions, first.edgeRoutes, bounds = first.bounds)
        val again = engine().update(moved, diagram, LayoutOptions())
        // A new engine with no state of its own still takes a's rect from the previous layout.
        assertEquals(Point(500f, 500f), again.rect("a").origin)
        // Moving a does not shift b.
        assertEquals(first.rect("b"), again.rect("b"))
    }
}
