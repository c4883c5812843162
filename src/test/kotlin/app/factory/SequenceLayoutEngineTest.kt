/*
 * Checks the sequence layout that StructLayoutFactory builds with the estimating Insets measurer.
 * Participant headers sit side by side, and each message becomes a horizontal route at its row's
 * y. Notes, activations and fragments become cluster rects under generated names. Rows are read
 * back by index from edgeRoutes, which works because a note adds no route. Diagram properties
 * reach the engine through DiagramInfo and change boxes and header styling.
 */
package app.factory

import diagram.layout.LaidOutDiagram
import diagram.model.NodeId
import diagram.options.LayoutOptions
import model.DiagramInfo
import model.Fragment
import model.Label
import model.MessageKind
import model.Participant
import model.SequenceDiagram
import model.SequenceMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import text.Insets

class SequenceLayoutEngineTest {
    private val a = NodeId("a")
    private val b = NodeId("b")
    /**
     * Alice has a label and b has none, so the headers cover both cases.
     */
    private val participants = listOf(Participant(a, Label.Text("Alice")), Participant(b))

    /**
     * Each call starts from no previous layout and default options, so only the diagram varies
     * between calls.
     */
    private fun layout(
        messages: List<SequenceMessage>,
        fragments: List<Fragment> = emptyList(),
        properties: Map<String, String> = emptyMap(),
    ): LaidOutDiagram = StructLayoutFactory.create(Insets())
        .update(null, SequenceDiagram(participants, messages, fragments, DiagramInfo(properties)), LayoutOptions())

    private fun LaidOutDiagram.group(name: String) = clusterRects.getValue(NodeId(name))

    /**
     * Reads a row's y from the first point of the route at that index; the routes are horizontal,
     * so either point gives the same value.
     */
    private fun LaidOutDiagram.rowY(index: Int) = edgeRoutes[index].points.first().y

    @Test
    fun `lays out headers, messages, notes, activations and fragments`() {
        val call = SequenceMessage(a, b, Label.Text("call"), activates = true)
        val reply = SequenceMessage(b, a, Label.Text("reply"), deactivates = true)
        val note = SequenceMessage(a, b, Label.Text("a note"), kind = MessageKind.NOTE)
        val messages = listOf(call, reply, note)
        val laidOut = layout(messages, listOf(Fragment(listOf(listOf(call, reply)))))

        val boxA = laidOut.nodePositions.getValue(a)
        val boxB = laidOut.nodePositions.getValue(b)
        // The headers share a top and touch edge to edge: a's right equals b's left, with no gap.
        assertEquals(boxA.top, boxB.top)
        assertEquals(boxA.right, boxB.left)
        val centerA = (boxA.left + boxA.right) / 2
        val centerB = (boxB.left + boxB.right) / 2
        // The call runs from one header centre to the other at a single y, which makes it a
        // horizontal line between lifelines.
        val (callStart, callEnd) = laidOut.edgeRoutes[0].points
        assertEquals(listOf(centerA, centerB), listOf(callStart.x, callEnd.x))
        assertEquals(callStart.y, callEnd.y)
        assertTrue(laidOut.rowY(1) > laidOut.rowY(0))
        // Three messages give only two routes, because the note adds a cluster rect and no route.
        assertEquals(2, laidOut.edgeRoutes.size)

        // The note's rect starts below the reply row, so a note takes its own vertical space after
        // the rows before it.
        assertTrue(laidOut.group("note#0").top > laidOut.rowY(1))
        // The call activates b, so the cluster is named b#act#0. It is centred on b's lifeline and
        // runs from the call row to the reply row that deactivates it.
        val activation = laidOut.group("b#act#0")
        assertEquals(centerB, (activation.left + activation.right) / 2)
        assertEquals(listOf(laidOut.rowY(0), laidOut.rowY(1)), listOf(activation.top, activation.bottom))
        // The fragment wraps its rows with a margin of 12. If the rows sit at y0 and y1, it spans
        // y0 - 12 to y1 + 12.
        val fragment = laidOut.group("frag#0")
        assertEquals(listOf(laidOut.rowY(0) - 12f, laidOut.rowY(1) + 12f), listOf(fragment.top, fragment.bottom))

        // Adding participant boxes through this property moves the headers lower than they are
        // without it.
        val boxed = layout(messages, properties = mapOf("plantuml.sequence.boxes" to "Team|#eee"))
        assertTrue(boxed.nodePositions.getValue(a).top > boxA.top)
    }

    @Test
    fun `an open activation runs to the last row and a lone deactivation writes nothing`() {
        // With no deactivating message, the activation runs to the diagram's bottom minus 20,
        // which equals LayoutOptions' default vertical padding.
        val open = layout(listOf(SequenceMessage(a, b, activates = true), SequenceMessage(a, b)))
        assertEquals(open.bounds.bottom - 20f, open.group("b#act#0").bottom)

        // A deactivation with no open activation creates no #act# cluster at all.
        val lone = layout(listOf(SequenceMessage(a, b, deactivates = true)))
        assertTrue(lone.clusterRects.keys.none { "#act#" in it.value })
    }

    @Test
    fun `a fragment finds its row by message identity`() {
        // The two messages are alike in every field. SequenceMessage has no data-class equality,
        // so the fragment matches only the first instance, and its bottom is row 0 plus 12 rather
        // than row 1 plus 12.
        val first = SequenceMessage(a, b, Label.Text("ping"))
        val laidOut = layout(listOf(first, SequenceMessage(a, b, Label.Text("ping"))), listOf(Fragment(listOf(listOf(first)))))
        assertEquals(laidOut.rowY(0) + 12f, laidOut.group("frag#0").bottom)
    }

    @Test
    fun `a style property changes the header height`() {
        // Measures the header of the same empty diagram with different properties; a participant
        // fontSize of 40 must give a taller header than the default.
        fun headerHeight(properties: Map<String, String>) =
            layout(emptyList(), properties = properties).nodePositions.getValue(a).size.height
        assertTrue(headerHeight(mapOf("plantuml.sequence.style.participant.fontSize" to "40")) > headerHeight(emptyMap()))
    }
}
