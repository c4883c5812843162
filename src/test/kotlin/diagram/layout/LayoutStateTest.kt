/*
 * Checks that LayoutState keys edge routes by ordered endpoint pair plus a running index, so
 * parallel edges stay distinct and keep their input order.
 */
package diagram.layout

import diagram.geometry.Point
import diagram.geometry.Rect
import diagram.model.NodeId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LayoutStateTest {
    @Test
    fun `parallel routes are numbered per ordered endpoint pair`() {
        val a = NodeId("a")
        val b = NodeId("b")
        // The routes are a>b, a>b, b>a, a>b. a>b gets indexes 0, 1 and 2 and b>a gets its own 0,
        // because direction counts.
        val routes = listOf(a to b, a to b, b to a, a to b).map { (from, to) ->
            EdgeRoute(from, to, listOf(Point(0f, 0f), Point(1f, 1f)))
        }
        val state = LayoutState.createState(emptyMap(), routes, Rect(0f, 0f, 1f, 1f))
        assertEquals(
            listOf(EdgeRouteKey(a, b, 0), EdgeRouteKey(a, b, 1), EdgeRouteKey(b, a, 0), EdgeRouteKey(a, b, 2)),
            state.edgeRoutesByKey.keys.toList(),
        )
    }
}
