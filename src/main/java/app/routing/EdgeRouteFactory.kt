package app.routing

import diagram.geometry.Point
import diagram.geometry.Rect
import diagram.layout.EdgeRoute
import diagram.model.NodeId
import diagram.options.RankDir

/**
 * Builds an edge's straight route: two points, on the sides of the two boxes that face each other
 * along the rank axis. The axis is vertical for TB, BT and no direction (bottom or top centre),
 * horizontal for LR and RL (right or left middle).
 */
object EdgeRouteFactory {
    /**
     * Any rankDir other than LR or RL, null included, takes the vertical branch below.
     */
    fun create(from: NodeId, fromRect: Rect, to: NodeId, toRect: Rect, rankDir: RankDir?): EdgeRoute {
        val points = if (rankDir == RankDir.LR || rankDir == RankDir.RL) {
            val fromY = (fromRect.top + fromRect.bottom) / 2f
            val toY = (toRect.top + toRect.bottom) / 2f
            // Comparing left+right sums compares the two centres without halving. A tie, one box
            // straight above the other, counts as forward, so the route leaves fromRect's right
            // side.
            if (toRect.left + toRect.right >= fromRect.left + fromRect.right) {
                listOf(Point(fromRect.right, fromY), Point(toRect.left, toY))
            } else {
                listOf(Point(fromRect.left, fromY), Point(toRect.right, toY))
            }
        } else {
            val fromX = (fromRect.left + fromRect.right) / 2f
            val toX = (toRect.left + toRect.right) / 2f
            // Equal sums, boxes side by side on one row, count as downward: bottom of fromRect to
            // top of toRect.
            if (toRect.top + toRect.bottom >= fromRect.top + fromRect.bottom) {
                listOf(Point(fromX, fromRect.bottom), Point(toX, toRect.top))
            } else {
                listOf(Point(fromX, fromRect.top), Point(toX, toRect.bottom))
            }
        }
        return EdgeRoute(from, to, points)
    }
}
