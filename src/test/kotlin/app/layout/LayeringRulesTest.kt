/*
 * Tests each stage of the graph layout on hand-built input. CycleBreaker finds back edges, and
 * LayerAssigner ranks nodes into a LayerState while treating those back edges as reversed.
 * CrossingMinimizer then reorders the layers in place, and LayoutEngine turns them into rects. The
 * stages share the LayerState and the set of reversed pairs.
 */
package app.layout

import diagram.geometry.Size
import diagram.model.NodeId
import graph.Alignment
import graph.Edge
import graph.Node
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules that the full graph layout rests on: cycle breaking, layering, crossing reduction, placement. */
class LayeringRulesTest {
    private fun ids(names: String) = names.split(' ').map(::NodeId)

    private fun nodes(names: String) = ids(names).map(::Node)

    /**
     * Parses "a>b" into Edge(a, b); any part after a second '>' is ignored, and a string with no
     * '>' throws during destructuring.
     */
    private fun edges(vararg pairs: String) = pairs.map { it.split('>').let { (a, b) -> Edge(NodeId(a), NodeId(b)) } }

    /**
     * The i-th string gives rank i to each of its names, in the order written.
     */
    private fun layers(vararg ranks: String) = LayerState().apply {
        ranks.forEachIndexed { rank, names -> ids(names).forEach { setRank(it, rank) } }
    }

    @Test
    fun `cycle breaker returns the back edge of a cycle and nothing for a DAG`() {
        // For a>b>c>a the edge that closes the cycle, c>a, is returned; a DAG returns an empty
        // set.
        assertEquals(
            setOf(NodeId("c") to NodeId("a")),
            CycleBreaker.breakCycles(nodes("a b c"), edges("a>b", "b>c", "c>a")),
        )
        assertEquals(emptySet<Pair<NodeId, NodeId>>(), CycleBreaker.breakCycles(nodes("a b c"), edges("a>b", "a>c", "b>c")))
    }

    @Test
    fun `layer assigner ranks by the longest path and mirrors reversed pairs`() {
        // With a>c and a>b>c, the longest path puts c at rank 2, not rank 1 as the direct edge
        // alone would.
        val dag = LayerState()
        LayerAssigner.assignLayers(nodes("a b c"), edges("a>c", "a>b", "b>c"), emptySet(), dag)
        assertEquals(mapOf("a" to 0, "b" to 1, "c" to 2), dag.ranks.mapKeys { it.key.value })
        assertEquals(listOf(NodeId("c")), dag.layers[2])

        val cyclic = LayerState()
        // c>a is passed as reversed, so it counts as a>c, and the cycle gets the same ranks as the
        // DAG.
        LayerAssigner.assignLayers(nodes("a b c"), edges("a>b", "b>c", "c>a"), setOf(NodeId("c") to NodeId("a")), cyclic)
        assertEquals(mapOf("a" to 0, "b" to 1, "c" to 2), cyclic.ranks.mapKeys { it.key.value })
    }

    @Test
    fun `crossing minimizer never leaves more crossings than it was given`() {
        // Three layers of 2, 3 and 4 nodes. Each layer is copied into a new list first, so
        // reordering in place cannot change the snapshot.
        val state = layers("n0 n1", "n2 n3 n4", "n5 n6 n7 n8")
        val before = state.layers.mapValues { it.value.toList() }
        // Two crossings go in; the first sweep would raise them to three, so the order given is kept.
        CrossingMinimizer.reduceCrossings(
            edges("n0>n2", "n1>n3", "n1>n4", "n2>n7", "n3>n5", "n3>n8", "n4>n7"),
            emptySet(),
            state,
        )
        assertEquals(before, state.layers)
    }

    @Test
    fun `crossing minimizer swaps nodes where that removes a crossing`() {
        val state = layers("a b", "c d")
        // a>d and b>c cross; reordering the lower layer to d c removes the crossing, and the upper
        // layer stays as it was.
        CrossingMinimizer.reduceCrossings(edges("a>d", "b>c"), emptySet(), state)
        assertEquals(ids("a b"), state.layers[0])
        assertEquals(ids("d c"), state.layers[1])

        // A node with no neighbour in the adjacent layer keeps its slot; the others are sorted around it.
        val withIsolated = layers("x y", "c iso a")
        CrossingMinimizer.reduceCrossings(edges("x>a", "y>c"), emptySet(), withIsolated)
        // x>a and y>c cross because c comes before a; swapping those two around iso, which stays
        // in the middle, gives a iso c.
        assertEquals(ids("a iso c"), withIsolated.layers[1])
    }

    @Test
    fun `layout engine spaces a rank's nodes by spacingX and mirrors for BOTTOM and LEFT`() {
        // Every node measures 100 by 40, with spacingX 10 and spacingY 20.
        fun place(alignment: Alignment) =
            LayoutEngine.layout(layers("a", "b c"), measure = { Size(100f, 40f) }, spacingX = 10f, spacingY = 20f, alignment = alignment)
                .mapKeys { it.key.value }

        // With RIGHT, ranks run downward. Rank 1's top is 40 + 20 = 60, and b and c are 100 + 10 =
        // 110 apart.
        val down = place(Alignment.RIGHT)
        assertEquals(60f, down.getValue("b").top)
        assertEquals(110f, down.getValue("c").left - down.getValue("b").left)
        // LEFT mirrors this, so rank 0 ends at or below rank 1.
        val up = place(Alignment.LEFT)
        assertTrue(up.getValue("a").top >= up.getValue("b").bottom)

        // With TOP, ranks run across. Rank 1 starts at 100 + 20 = 120, and nodes in a rank are 40
        // + 10 = 50 apart, so spacingX still separates nodes within a rank.
        val across = place(Alignment.TOP)
        assertEquals(120f, across.getValue("b").left)
        assertEquals(50f, across.getValue("c").top - across.getValue("b").top)
        // BOTTOM mirrors TOP, so rank 0 lies at or to the right of rank 1.
        val back = place(Alignment.BOTTOM)
        assertTrue(back.getValue("a").left >= back.getValue("b").right)
    }
}
