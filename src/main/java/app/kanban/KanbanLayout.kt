/*
 * Computes rectangles for a Kanban board: an optional title on top, then columns left to right,
 * each a header followed by stacked cards. The layout method moves a vertical cursor through
 * title, columns and cards, storing each rectangle under a prefixed NodeId, and cardDetails
 * supplies the extra lines measured into card heights. With keepExisting set, a rectangle from the
 * previous diagram replaces the fresh one. Overall bounds use the widest right edge and the lowest
 * column bottom plus the margin.
 */
package app.kanban

import diagram.options.LayoutOptions
import diagram.geometry.Point
import diagram.geometry.Rect
import diagram.geometry.Size
import graphics.TextStyle
import kotlin.math.max
import diagram.layout.LaidOutDiagram
import model.Board
import model.Label
import diagram.model.NodeId
import text.Insets
import text.Metrics

/** Layout engine for Kanban boards. */
class KanbanLayout(private val metrics: Metrics = Insets()) {
    private val titleFont = TextStyle("sans-serif", 14f, 600)
    private val headerFont = TextStyle("sans-serif", 12f, 600)
    private val bodyFont = TextStyle("sans-serif", 12f)
    private val smallFont = TextStyle("sans-serif", 10f)

    fun layout(
        previous: LaidOutDiagram?,
        board: Board,
        options: LayoutOptions,
    ): LaidOutDiagram {
        // A null previous diagram gives an empty map, so keepExisting then falls back to fresh
        // rectangles.
        val existing = previous?.nodePositions ?: emptyMap()
        val result = mutableMapOf<NodeId, Rect>()
        val margin = 18f
        val columnW = 240f; val columnGap = 16f; val headerH = 34f; val cardGap = 10f
        val cardPadding = 10f

        var y = margin
        board.title?.takeIf { it.isNotBlank() }?.let { title ->
            val tid = NodeId("kanban:title")
            val s = metrics.measure(title, titleFont, 800f)
            val r = Rect(Point(margin, y), Size(s.width, s.height))
            result[tid] = if (options.keepExisting) (existing[tid] ?: r) else r
            y += s.height + 10f
        }

        var maxBottom = y
        board.columns.forEachIndexed { ci, col ->
            val cx = margin + ci * (columnW + columnGap)
            val colId = NodeId("kanban:column:${col.id}")
            val headerId = NodeId("kanban:columnHeader:${col.id}")
            val headerRect = Rect(Point(cx, y), Size(columnW, headerH))
            result[headerId] = if (options.keepExisting) (existing[headerId] ?: headerRect) else headerRect
            var cy = y + headerH + cardGap
            col.cards.forEach { card ->
                val title = (card.label as? Label.Text)?.text ?: ""
                val details = cardDetails(card.details)
                var h = metrics.measure(title, bodyFont, columnW - cardPadding * 2).height + cardPadding * 2
                details.forEach { detail ->
                    h += metrics.measure(detail, smallFont, columnW - cardPadding * 2).height + 4f
                }
                h = max(h, 48f)
                val cid = NodeId("kanban:card:${card.id}")
                val cr = Rect(Point(cx, cy), Size(columnW, h))
                result[cid] = if (options.keepExisting) (existing[cid] ?: cr) else cr
                // The cursor advances by the computed height even when an existing rectangle is
                // kept.
                cy += h + cardGap
            }
            // An empty column spans 34 + 10 = 44, raised to the 50 minimum.
            val colRect = Rect(Point(cx, y), Size(columnW, max(headerH + 16f, cy - y)))
            result[colId] = if (options.keepExisting) (existing[colId] ?: colRect) else colRect
            maxBottom = max(maxBottom, colRect.bottom)
        }
        // Kept rectangles count here too, so they can widen the bounds.
        val contentW = result.values.maxOfOrNull { it.right } ?: (margin + columnW)
        return LaidOutDiagram(board, result, emptyList(), emptyMap(), Rect.of(0f, 0f, contentW + margin, maxBottom + margin))
    }

    /**
     * Lines follow the fixed key order; absent keys are skipped and other keys ignored.
     */
    private fun cardDetails(details: Map<String, String>): List<String> = buildList {
        details["ticket"]?.let { add(it) }
        details["assigned"]?.let { add(it) }
        details["priority"]?.let { add(it) }
    }
}
