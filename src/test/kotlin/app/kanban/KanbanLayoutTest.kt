/*
 * Checks KanbanLayout: columns sit side by side, each with a header and its cards stacked below,
 * and a column's rect extends past its last card. It also checks that keepExisting reuses a
 * previous layout's card rect. Rects are looked up by generated kanban: ids.
 */
package app.kanban

import diagram.geometry.Rect
import diagram.layout.LaidOutDiagram
import diagram.model.NodeId
import diagram.options.LayoutOptions
import model.Board
import model.Card
import model.Column
import model.Label
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KanbanLayoutTest {
    /**
     * Card 2 has two detail entries and card 1 has none, so their heights differ; the done column
     * is empty.
     */
    private val board = Board(
        "Sprint",
        listOf(
            Column("todo", listOf(Card("1", Label.Text("Write")), Card("2", Label.Text("Test"), mapOf("ticket" to "T-2", "priority" to "high")))),
            Column("done", emptyList()),
        ),
    )

    private fun LaidOutDiagram.rect(name: String) = nodePositions.getValue(NodeId(name))

    @Test
    fun `places columns side by side with their cards stacked`() {
        val laidOut = KanbanLayout().layout(null, board, LayoutOptions())
        val todo = laidOut.rect("kanban:column:todo")
        assertTrue(laidOut.rect("kanban:column:done").left > todo.right)
        val header = laidOut.rect("kanban:columnHeader:todo")
        val first = laidOut.rect("kanban:card:1")
        val second = laidOut.rect("kanban:card:2")
        assertTrue(first.top > header.bottom)
        assertTrue(second.top > first.bottom)
        // Card 2's details make it taller than card 1.
        assertTrue(second.size.height > first.size.height)
        assertTrue(todo.bottom > second.bottom)
    }

    @Test
    fun `keepExisting keeps a card's previous rect`() {
        val moved = Rect(600f, 600f, 840f, 648f)
        // The previous layout holds only card 1's rect. With keepExisting that rect comes back
        // unchanged; without it, the card is placed afresh left of 600.
        val previous = LaidOutDiagram(board, mapOf(NodeId("kanban:card:1") to moved), emptyList(), bounds = Rect(0f, 0f, 700f, 700f))
        assertEquals(moved, KanbanLayout().layout(previous, board, LayoutOptions(keepExisting = true)).rect("kanban:card:1"))
        assertTrue(KanbanLayout().layout(previous, board, LayoutOptions()).rect("kanban:card:1").left < 600f)
    }
}
