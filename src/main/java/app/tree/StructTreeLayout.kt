/*
 * Lays out a struct tree as an indented vertical list. The tree is flattened depth-first into
 * entries, and each entry is placed below the previous one and shifted right by its depth. Each
 * node is sized by measuring its label, and each parent gets an elbow route to every child. Paths
 * listed in the diagram property only change the label; their children are still laid out.
 */
package app.tree

import diagram.geometry.Point
import diagram.geometry.Rect
import diagram.geometry.Size
import graphics.TextStyle
import diagram.model.NodeId
import model.StructNode
import model.TreeDiagram
import diagram.options.LayoutOptions
import text.Insets
import text.Metrics
import diagram.layout.DiagramUpdater
import diagram.layout.EdgeRoute
import diagram.layout.LaidOutDiagram
import kotlin.math.max

/**
 * Tree layout for Struct diagrams.
 */
class StructTreeLayout(
    private val metrics: Metrics = Insets(),
) : DiagramUpdater<TreeDiagram> {
    private val font = TextStyle("monospace", 12f)

    override fun update(
        previous: LaidOutDiagram?,
        diagram: TreeDiagram,
        options: LayoutOptions,
    ): LaidOutDiagram {
        // The property holds paths such as root.0.2 separated by "||". When the property is
        // missing, the result is an empty set.
        val collapsible = diagram.info.properties["plantuml.struct.collapsiblePaths"]
            .orEmpty()
            .parseCollapsiblePaths()

        val flatNodes = collectEntries(diagram.root, collapsible)
        val existing = previous?.nodePositions.orEmpty()

        val positions = LinkedHashMap<NodeId, Rect>()
        val routes = mutableListOf<EdgeRoute>()

        val leftPadding = 20f
        val topPadding = 20f
        val verticalGap = 10f
        val depthShift = 32f

        var y = topPadding
        var maxWidth = leftPadding
        for (entry in flatNodes) {
            // Labels wrap at width 320. The rect adds 24 to the width and 14 to the height, then
            // clamps to at least 80 by 30, so a 40x12 label gives an 80x30 rect.
            val text = metrics.measure(entry.label, font, 320f)
            // The x position is 20 plus 32 per depth level, so a node at depth 2 starts at x = 84.
            val nodeRect = Rect(
                origin = Point(leftPadding + (entry.depth * depthShift), y),
                size = Size((text.width + 24f).coerceAtLeast(80f), (text.height + 14f).coerceAtLeast(30f)),
            )

            // With keepExisting, a node already placed keeps its old rect, and the next y
            // follows that rect's bottom, so later nodes stack below it.
            val rectToUse = if (options.keepExisting) {
                existing[entry.id] ?: nodeRect
            } else {
                nodeRect
            }

            positions[entry.id] = rectToUse
            y = rectToUse.bottom + verticalGap
            maxWidth = max(maxWidth, rectToUse.right)
        }

        // Elbow connectors from each parent to its children
        for (entry in flatNodes) {
            val parent = entry.parent ?: continue
            val parentRect = positions[parent] ?: continue
            val childRect = positions[entry.id] ?: continue

            // The route starts 14 right of the parent's left edge at its bottom. It drops to the
            // child's vertical center, then runs across to the child's left edge.
            routes += EdgeRoute(
                from = parent,
                to = entry.id,
                points = listOf(
                    Point(parentRect.x + 14f, parentRect.bottom),
                    Point(parentRect.x + 14f, childRect.y + (childRect.size.height / 2f)),
                    Point(childRect.x, childRect.y + (childRect.size.height / 2f)),
                ),
            )
        }

        // The bounds reach 20 beyond the rightmost and the lowest node edges.
        val totalHeight = positions.values.maxOfOrNull { it.bottom } ?: topPadding
        return LaidOutDiagram(
            source = diagram,
            nodePositions = positions,
            edgeRoutes = routes,
            bounds = Rect.of(0f, 0f, maxWidth + leftPadding, totalHeight + topPadding),
        )
    }

    private data class Entry(
        val id: NodeId,
        val parent: NodeId?,
        val depth: Int,
        val label: String,
    )

    private fun collectEntries(root: StructNode, collapsiblePaths: Set<String>): List<Entry> {
        val entries = mutableListOf<Entry>()

        fun appendEntries(node: StructNode, path: String, parent: NodeId?, depth: Int) {
            // Ids come from index paths, so the second child of the root's first child is
            // struct_root.0.1. Ids therefore follow child order, not keys.
            val id = NodeId("struct_$path")
            entries += Entry(id, parent, depth, nodeLabel(node, path in collapsiblePaths))

            // The traversal is pre-order, so each parent is placed above all of its descendants.
            when (node) {
                is StructNode.Object -> node.children.forEachIndexed { index, child ->
                    appendEntries(child, "$path.$index", id, depth + 1)
                }
                is StructNode.Array -> node.children.forEachIndexed { index, child ->
                    appendEntries(child, "$path.$index", id, depth + 1)
                }
                is StructNode.Value -> Unit
            }
        }

        appendEntries(root, "root", null, 0)
        return entries
    }

    private fun nodeLabel(node: StructNode, collapsed: Boolean): String {
        // Object and array labels show the child count, so a key "items" with 3 children gives
        // "items: [3]", prefixed with "[-] " when collapsed. Value labels ignore the flag.
        val key = node.key?.let { "$it: " }.orEmpty()
        val marker = if (collapsed) "[-] " else ""
        return when (node) {
            is StructNode.Value -> "$key${node.value}"
            is StructNode.Object -> "$marker$key{${node.children.size}}"
            is StructNode.Array -> "$marker$key[${node.children.size}]"
        }
    }

    private fun String.parseCollapsiblePaths(): Set<String> {
        // Blank segments from empty input or doubled separators are dropped, and duplicate paths
        // merge in the set.
        return split("||").filterTo(mutableSetOf()) { it.isNotBlank() }
    }
}
