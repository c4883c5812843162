/*
 * Lays out a document's nodes as one indented top-to-bottom column and gives each node a rectangle
 * keyed by an id built from its index path. update walks the root's children through the local
 * placeNode, which shares a running y cursor and a maxRight extent across all calls, so the order
 * of placement fixes every position. A group gets its own label box, then its children are placed
 * below it, and finally the group is resized to enclose them. Tables get one rectangle per cell
 * from shared column widths and row heights. All sizes come from label text measured through the
 * injected metrics.
 */
package app.wire

import diagram.geometry.Point
import diagram.geometry.Rect
import diagram.geometry.Size
import graphics.TextStyle
import model.Document
import model.Label
import model.Node
import diagram.model.NodeId
import diagram.options.LayoutOptions
import text.Insets
import text.Metrics
import diagram.layout.DiagramUpdater
import diagram.layout.LaidOutDiagram
import kotlin.math.max

class WireLayout(
    private val metrics: Metrics = Insets()
) : DiagramUpdater<Document> {
    private val regularFont = TextStyle("sans-serif", 13f)
    private val boldFont = TextStyle("sans-serif", 13f, 600)
    private val margin = 18f
    private val columnSpacing = 18f
    private val rowGap = 10f

    override fun update(
        previous: LaidOutDiagram?,
        document: Document,
        options: LayoutOptions
    ): LaidOutDiagram {
        val previousRects = previous?.nodePositions ?: emptyMap()
        val rects = linkedMapOf<NodeId, Rect>()
        // The cursor starts 36 below the top margin. Each placed box moves it to that box's bottom
        // plus rowGap.
        var y = margin + 36f
        // Starting at 260 keeps the diagram at least that wide even when every box is narrower.
        var maxRight = 260f
        fun placeNode(node: Node, path: String, depth: Int) {
            // Ids follow position, so the second child of the first root child is "wire:root.0.1".
            // keepExisting therefore matches previous rectangles by index, not by node.
            val id = NodeId("wire:$path")
            // Root children have depth 1, so they sit at x = 36, and each further level indents by
            // 18.
            val x = margin + depth * columnSpacing
            if (isTable(node)) {
                // Tables lay out their rows as a grid of cells
                val group = node as Node.Group
                val tableRect = Rect(Point(x, y), measureGroup(group))
                rects[id] = tableRect
                val rows = group.children.filterIsInstance<Node.Group>()
                val columnWidths = columnWidths(rows)
                val rowHeights = rowHeights(rows)
                var rowY = y
                rows.forEachIndexed { rowIndex, row ->
                    var cellX = x
                    row.children.forEachIndexed { cellIndex, _ ->
                        val cellWidth = columnWidths.getOrElse(cellIndex) { 96f }
                        val cellHeight = rowHeights.getOrElse(rowIndex) { 32f }
                        // Cell ids extend the table's path with row and cell index, so row 1, cell
                        // 2 of table "root.0" becomes "wire:root.0.1.2".
                        rects[NodeId("wire:$path.$rowIndex.$cellIndex")] = Rect(Point(cellX, rowY), Size(cellWidth, cellHeight))
                        cellX += cellWidth
                    }
                    rowY += rowHeights.getOrElse(rowIndex) { 32f }
                }
                // Tables and their cells are always placed fresh, even when keepExisting is set.
                y = tableRect.bottom + rowGap
                maxRight = max(maxRight, tableRect.right + margin)
                return
            }
            val nestedChildren = (node as? Node.Group)?.children.orEmpty()
            if (nestedChildren.isNotEmpty()) {
                val size = measureNode(node)
                val parentY = y
                // The group's own label box takes the top of its rectangle, and its children start
                // one rowGap below it.
                y += size.height + rowGap
                nestedChildren.forEachIndexed { index, child ->
                    placeNode(child, "$path.$index", depth + 1)
                }
                // Only direct children are read. Deeper descendants already count through the
                // enclosing rectangle of their own group.
                val childRects = nestedChildren.indices.mapNotNull { rects[NodeId("wire:$path.$it")] }
                val contentRight = childRects.maxOfOrNull { it.right } ?: x + size.width
                val contentBottom = childRects.maxOfOrNull { it.bottom } ?: parentY + size.height
                // With keepExisting the stored origin is kept but the size is recomputed from it, so
                // a moved group still grows to fit children laid out at their new positions.
                val origin = if (options.keepExisting) previousRects[id]?.origin ?: Point(x, parentY) else Point(x, parentY)
                val rect = Rect(
                    origin,
                    Size(max(size.width, contentRight - origin.x + margin), max(size.height + 16f, contentBottom - origin.y + margin))
                )
                rects[id] = rect
                // The cursor moves on from the final rectangle, so a kept origin also shifts every
                // node placed after this group.
                y = rect.bottom + rowGap
                maxRight = max(maxRight, rect.right + margin)
                return
            }
            val size = measureNode(node)
            val rect = Rect(Point(x, y), size)
            // For leaves, keepExisting reuses the whole previous rectangle, size included.
            rects[id] = if (options.keepExisting) previousRects[id] ?: rect else rect
            y = rects.getValue(id).bottom + rowGap
            maxRight = max(maxRight, rects.getValue(id).right + margin)
        }
        val contentChildren = (document.root as? Node.Group)?.children ?: emptyList()
        contentChildren.forEachIndexed { index, node -> placeNode(node, "root.$index", 1) }
        // The trailing rowGap is removed. A single 34-high leaf leaves y at 98, so the height is
        // max(100, 98 - 10 + 18) = 106.
        val contentHeight = max(100f, y - rowGap + margin)
        val rootRect = Rect(Point(margin, margin), Size(maxRight - margin, contentHeight))
        rects[NodeId("wire:root")] = if (options.keepExisting) previousRects[NodeId("wire:root")] ?: rootRect else rootRect
        // The bounds add one margin past the right edge and one below the content. No edges are
        // produced.
        return LaidOutDiagram(document, rects, emptyList(), bounds = Rect.fromLTRB(0f, 0f, maxRight + margin, contentHeight + margin))
    }

    private fun measureNode(node: Node): Size {
        val text = labelOf(node)
        val style = if (node is Node.Card || node is Node.Inline) boldFont else regularFont
        // Text wraps at 320 wide before padding is added.
        val metric = metrics.measure(text, style, maxWidth = 320f)
        val minWidth = when (node) {
            is Node.Card -> 96f
            is Node.Text, is Node.Badge -> 180f
            is Node.Inline -> 220f
            is Node.Group -> if (node.children.isNotEmpty()) 220f else 120f
        }
        val padding = when (node) {
            is Node.Card -> 36f
            is Node.Text -> 28f
            is Node.Badge -> 24f
            is Node.Inline -> 48f
            is Node.Group -> if (node.children.isNotEmpty()) 36f else 16f
        }
        val minHeight = when (node) {
            is Node.Group -> if (node.children.isNotEmpty()) 32f else 28f
            else -> 34f
        }
        // A Text label measuring 100×16 gives max(180, 128) = 180 wide and max(34, 28) = 34 high.
        return Size(max(minWidth, metric.width + padding), max(minHeight, metric.height + 12f))
    }

    private fun measureGroup(group: Node.Group): Size {
        val rows = group.children.filterIsInstance<Node.Group>()
        return Size(max(180f, columnWidths(rows).sum()), max(32f, rowHeights(rows).sum()))
    }

    private fun columnWidths(rows: List<Node.Group>): List<Float> {
        // The column count is the length of the longest row, and an empty table has no columns.
        val columns = rows.maxOfOrNull { it.children.size } ?: 0
        // A cell missing from a shorter row counts as 0, so each column is as wide as its widest
        // cell, with a floor of 72.
        return (0 until columns).map { column ->
            max(72f, rows.maxOf { row ->
                row.children.getOrNull(column)?.let { cell ->
                    metrics.measure(labelOf(cell), regularFont, maxWidth = 240f).width + 24f
                } ?: 0f
            })
        }
    }

    private fun rowHeights(rows: List<Node.Group>): List<Float> = rows.map { row ->
        max(32f, row.children.maxOfOrNull { cell -> metrics.measure(labelOf(cell), regularFont, maxWidth = 240f).height + 14f } ?: 0f)
    }

    /**
     * Any group child is treated as a row once at least one child group is labelled "Row".
     */
    private fun isTable(node: Node): Boolean =
        node is Node.Group && labelOf(node) == "Table" && node.children.any { it is Node.Group && labelOf(it) == "Row" }

    private fun labelOf(node: Node): String = when (node) {
        is Node.Inline -> node.children.joinToString("   ") { textOf(it.label) }
        else -> textOf(node.label)
    }

    private fun textOf(label: Label): String = when (label) {
        is Label.Text -> label.text
        is Label.Rich -> label.text
        is Label.Short -> label.text
    }
}
