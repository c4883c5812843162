/*
 * Checks WireLayout on a wireframe tree. Leaves stack downward and a group's rect encloses its
 * children. A Table group whose children are Row groups becomes a grid of touching cells.
 * keepExisting reuses a leaf's rect and a group's origin, but not a table's position. Rects are
 * keyed wire: plus a dotted index path from root.
 */
package app.wire

import diagram.geometry.Point
import diagram.geometry.Rect
import diagram.layout.LaidOutDiagram
import diagram.model.NodeId
import diagram.options.LayoutOptions
import model.Document
import model.Label
import model.Node
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WireLayoutTest {
    private fun text(value: String) = Node.Text(Label.Text(value))

    private fun group(label: String, vararg children: Node) = Node.Group(Label.Text(label), children.toList())

    /**
     * The paths are root.0 for the Header card, root.1 for Body, root.2 for Box with its badge at
     * root.2.0, and root.3 for Table with rows root.3.0 and root.3.1 and cells root.3.r.c.
     */
    private val document = Document(
        group(
            "page",
            Node.Card(Label.Text("Header")),
            text("Body"),
            group("Box", Node.Badge(Label.Text("new"))),
            group("Table", group("Row", text("a"), text("b")), group("Row", text("c"), text("d"))),
        ),
    )

    private fun LaidOutDiagram.rect(path: String) = nodePositions.getValue(NodeId("wire:$path"))

    /**
     * The test is inclusive on every side, so touching edges still count as contained.
     */
    private fun Rect.contains(other: Rect) =
        left <= other.left && top <= other.top && right >= other.right && bottom >= other.bottom

    @Test
    fun `stacks leaves, grows groups around children and makes a table a grid`() {
        val laidOut = WireLayout().update(null, document, LayoutOptions())
        assertTrue(laidOut.rect("root.1").top > laidOut.rect("root.0").bottom)
        assertTrue(laidOut.rect("root.2").contains(laidOut.rect("root.2.0")))
        val table = laidOut.rect("root.3")
        val cell = laidOut.rect("root.3.0.0")
        // Cells share edges exactly: a cell's right is its row neighbour's left, and its bottom is
        // the next row's top, with no gap.
        assertEquals(cell.right, laidOut.rect("root.3.0.1").left)
        assertEquals(cell.bottom, laidOut.rect("root.3.1.0").top)
        assertTrue(table.contains(laidOut.rect("root.3.1.1")))
        assertTrue(laidOut.rect("root").contains(table))
    }

    @Test
    fun `a Table group without a Row child is laid out as a group`() {
        // A Table whose child is plain text gets no grid; the text is enclosed like any group
        // child and has no cell beneath it.
        val laidOut = WireLayout().update(null, Document(group("page", group("Table", text("x")))), LayoutOptions())
        assertTrue(laidOut.rect("root.0").contains(laidOut.rect("root.0.0")))
        assertFalse(NodeId("wire:root.0.0.0") in laidOut.nodePositions)
    }

    @Test
    fun `keepExisting keeps a leaf's rect and a group's origin, never a table`() {
        val fresh = WireLayout().update(null, document, LayoutOptions())
        // root.2's moved rect is too small for its badge, so only its origin is kept and the group
        // grows around its child again. root.3 is a table, and its moved rect is not reused.
        val moved = mapOf("root.1" to Rect(400f, 400f, 600f, 440f), "root.2" to Rect(10f, 20f, 30f, 30f), "root.3" to Rect(400f, 600f, 420f, 610f))
        val previous = LaidOutDiagram(document, moved.mapKeys { NodeId("wire:${it.key}") }, emptyList(), bounds = Rect(0f, 0f, 700f, 700f))
        val kept = WireLayout().update(previous, document, LayoutOptions(keepExisting = true))
        assertEquals(moved.getValue("root.1"), kept.rect("root.1"))
        assertEquals(Point(10f, 20f), kept.rect("root.2").origin)
        assertTrue(kept.rect("root.2").contains(kept.rect("root.2.0")))
        assertTrue(kept.rect("root.3").left < 400f)
        // Without keepExisting, the previous layout has no effect on root.1.
        assertEquals(fresh.rect("root.1"), WireLayout().update(previous, document, LayoutOptions()).rect("root.1"))
    }
}
