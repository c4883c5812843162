/*
 * Checks StructTreeLayout on a small object tree. Nodes are keyed struct_ plus a dotted path of
 * child indexes from root, and children sit indented right of and below their parent. Each
 * parent-child pair gets an elbow route that ends at the child's left middle. A collapsible-paths
 * property widens the named node, and keepExisting reuses previous rects.
 */
package app.tree

import diagram.geometry.Point
import diagram.geometry.Rect
import diagram.layout.LaidOutDiagram
import diagram.model.NodeId
import diagram.options.LayoutOptions
import model.DiagramInfo
import model.StructNode
import model.TreeDiagram
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StructTreeLayoutTest {
    /**
     * The paths are root, root.0 for name, root.1 for items and root.1.0 for its one value, giving
     * three parent-child links.
     */
    private val root = StructNode.Object(
        null,
        listOf(StructNode.Value("name", "x"), StructNode.Array("items", listOf(StructNode.Value(null, "1")))),
    )

    private fun layout(properties: Map<String, String> = emptyMap(), previous: LaidOutDiagram? = null, keep: Boolean = false) =
        StructTreeLayout().update(previous, TreeDiagram(root, DiagramInfo(properties)), LayoutOptions(keepExisting = keep))

    private fun LaidOutDiagram.rect(path: String) = nodePositions.getValue(NodeId("struct_$path"))

    @Test
    fun `indents by depth, joins parents to children by elbows and marks collapsible paths`() {
        val laidOut = layout()
        assertTrue(laidOut.rect("root.1").left > laidOut.rect("root").left)
        assertTrue(laidOut.rect("root.1.0").left > laidOut.rect("root.1").left)
        assertTrue(laidOut.rect("root.1.0").top > laidOut.rect("root.1").bottom)
        assertEquals(3, laidOut.edgeRoutes.size)
        val child = laidOut.rect("root.1.0")
        val elbow = laidOut.edgeRoutes.single { it.to == NodeId("struct_root.1.0") }
        assertEquals(NodeId("struct_root.1"), elbow.from)
        // The elbow ends on the child's left edge, half its height down; for a child at top 100
        // and height 30, that is y 115.
        assertEquals(Point(child.left, child.top + child.size.height / 2), elbow.points.last())

        // Marking root.1 as collapsible widens only that node; root's size does not change.
        val collapsed = layout(mapOf("plantuml.struct.collapsiblePaths" to "root.1"))
        assertTrue(collapsed.rect("root.1").size.width > laidOut.rect("root.1").size.width)
        assertEquals(laidOut.rect("root").size, collapsed.rect("root").size)
    }

    @Test
    fun `keepExisting keeps a node's previous rect and stacks the next below it`() {
        // root.1 is moved to top 300 with height 30, so its child starts at 340, which is 10 below
        // the kept bottom of 330.
        val moved = Rect(300f, 300f, 400f, 330f)
        val previous = LaidOutDiagram(TreeDiagram(root), mapOf(NodeId("struct_root.1") to moved), emptyList(), bounds = Rect(0f, 0f, 500f, 500f))
        val kept = layout(previous = previous, keep = true)
        assertEquals(moved, kept.rect("root.1"))
        assertEquals(340f, kept.rect("root.1.0").top)
        // Without keepExisting the moved rect is ignored, and root.1 lands above 300.
        assertTrue(layout(previous = previous).rect("root.1").top < 300f)
    }
}
