package app.layout

import diagram.geometry.Rect
import diagram.geometry.Size
import graph.Alignment
import graph.Edge
import diagram.model.NodeId
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Computes rectangles for every node of a layered graph from the measured sizes
 * and the requested alignment. Groups are first laid out one after another; then the
 * group with the largest total size is kept as the seed and the other groups are
 * centered on the average center of their already placed neighbours, or else on the
 * nearest placed group.
 */
object LayoutEngine {

    /**
     * @param state the layers to lay out.
     * @param edges edges between nodes.
     * @param reversedPairs node pairs whose edges are taken in the opposite direction.
     * @param measure returns the measured size of a node.
     * @param spacingX gap between neighbouring nodes inside a group.
     * @param spacingY gap between neighbouring groups.
     * @param alignment chooses the axis and whether the result is mirrored.
     */
    fun layout(
        state: LayerState,
        edges: List<Edge> = emptyList(),
        reversedPairs: Set<Pair<NodeId, NodeId>> = emptySet(),
        measure: (NodeId) -> Size,
        spacingX: Float,
        spacingY: Float,
        alignment: Alignment,
    ): Map<NodeId, Rect> {
        val rects = mutableMapOf<NodeId, Rect>()
        val isVertical = alignment == Alignment.TOP || alignment == Alignment.BOTTOM

        // Sorted group keys (rank) ascending.
        val ranks = state.layers.keys.sorted()

        // 1. Measure each group's thickness across the main axis.
        val groupThickness = HashMap<Int, Float>(ranks.size)
        for (rank in ranks) {
            val group = state.layers[rank] ?: continue
            // A group's thickness is its widest node across the main axis; maxOf would throw on an
            // empty group.
            groupThickness[rank] = group.maxOf { id ->
                val s = measure(id)
                if (isVertical) s.width else s.height
            }
        }

        // 2. Place each group linearly on the cross axis.
        val cursorCross = HashMap<Int, Float>(ranks.size)
        // Each group starts after the previous group's thickness plus spacingY: thicknesses 30 and
        // 50 with spacingY 20 give starts 0, 50 and 120.
        var accumulatedCross = 0f
        for (rank in ranks) {
            cursorCross[rank] = accumulatedCross
            accumulatedCross += (groupThickness[rank] ?: 0f) + spacingY
        }

        for (rank in ranks) {
            val group = state.layers[rank] ?: continue
            val thickness = groupThickness.getValue(rank)
            var mainCursor = 0f
            for (id in group) {
                val size = measure(id)
                if (isVertical) {
                    // Nodes are centered inside their group's thickness on the cross axis.
                    val crossStart = cursorCross.getValue(rank) + (thickness - size.width) / 2f
                    val mainStart = mainCursor
                    mainCursor += size.height + spacingX
                    rects[id] = Rect(crossStart, mainStart, crossStart + size.width, mainStart + size.height)
                } else {
                    val mainStart = mainCursor
                    val crossStart = cursorCross.getValue(rank) + (thickness - size.height) / 2f
                    mainCursor += size.width + spacingX
                    rects[id] = Rect(mainStart, crossStart, mainStart + size.width, crossStart + size.height)
                }
            }
        }

        // 3. Edge-aware adjustment: align the other groups to the largest one.
        alignGroups(
            rects = rects,
            state = state,
            edges = edges,
            reversedPairs = reversedPairs,
            measure = measure,
            spacingX = spacingX,
            isVertical = isVertical,
            ranks = ranks,
        )

        // 4. Mirror the layout against its far edge for LEFT and BOTTOM alignment.
        if (alignment == Alignment.LEFT || alignment == Alignment.BOTTOM) {
            // Both extents are taken before any rect is rewritten, so every rect mirrors against
            // the same edge.
            val alignX = rects.values.maxOfOrNull { it.right } ?: 0f
            val alignY = rects.values.maxOfOrNull { it.bottom } ?: 0f
            // Iterates over a copy because the map is written inside the loop.
            for ((id, rect) in rects.entries.toList()) {
                rects[id] = if (alignment == Alignment.BOTTOM) {
                    Rect(alignX - rect.right, rect.top, alignX - rect.left, rect.bottom)
                } else {
                    Rect(rect.left, alignY - rect.bottom, rect.right, alignY - rect.top)
                }
            }
        }

        return rects
    }

    private fun alignGroups(
        rects: MutableMap<NodeId, Rect>,
        state: LayerState,
        edges: List<Edge>,
        reversedPairs: Set<Pair<NodeId, NodeId>>,
        measure: (NodeId) -> Size,
        spacingX: Float,
        isVertical: Boolean,
        ranks: List<Int>,
    ) {
        // With fewer than two groups there is nothing to align against.
        if (ranks.size < 2) return
        // The seed is the group with the largest main-axis extent; it keeps its position from the
        // linear pass.
        val rootRank = ranks.maxByOrNull { rank ->
            totalSize(state.layers[rank] ?: emptyList(), measure, spacingX, isVertical)
        } ?: return

        // The seed counts as placed so the first groups of both sweeps can align to it.
        val placedRanks = hashSetOf(rootRank)

        // Sweep forward (later ranks depend on earlier ones).
        placeGroups(
            state,
            rects,
            edges,
            reversedPairs,
            placedRanks,
            isVertical,
            measure,
            spacingX,
            ranks.filter { it > rootRank }
        )
        // Sweep backward (earlier ranks depend on later ones).
        placeGroups(
            state,
            rects,
            edges,
            reversedPairs,
            placedRanks,
            isVertical,
            measure,
            spacingX,
            ranks.filter { it < rootRank }.asReversed()
        )

        // Shift everything back if anything ended up before the origin.
        shiftToOrigin(rects, isVertical)
    }

    private fun averageAlignment(
        group: List<NodeId>,
        state: LayerState,
        rects: Map<NodeId, Rect>,
        edges: List<Edge>,
        reversedPairs: Set<Pair<NodeId, NodeId>>,
        placedRanks: Set<Int>,
        isVertical: Boolean,
    ): Float? {
        // Without edges there is nothing to align to.
        if (edges.isEmpty()) return null
        val groupSet = group.toSet()
        var sum = 0f
        var count = 0
        for (e in edges) {
            var (a, b) = e.from to e.to
            if (reversedPairs.contains(a to b)) a = b.also { b = a }
            // Only edges with exactly one end found in this group count; edges that touch the
            // group on neither end are skipped.
            val neighbor = if (groupSet.contains(a)) b else if (groupSet.contains(b)) a else continue
            val rank = state.ranks[neighbor] ?: continue
            // Neighbours in groups not yet placed are ignored, because their positions are still
            // provisional.
            if (!placedRanks.contains(rank)) continue
            val rect = rects[neighbor] ?: continue
            sum += centerOf(rect, isVertical)
            count++
        }
        // Returns null rather than 0 when no placed neighbour was found, so the caller can fall
        // back to the nearest group.
        return if (count == 0) null else sum / count
    }

    private fun centerOfNearest(
        sourceRank: Int,
        state: LayerState,
        rects: Map<NodeId, Rect>,
        placedRanks: Set<Int>,
        isVertical: Boolean,
    ): Float? {
        // Picks the placed rank closest to sourceRank; on a tie in distance the lower rank wins.
        val targetRank = placedRanks.minWithOrNull(
            compareBy<Int> { abs(it - sourceRank) }.thenBy { it }
        ) ?: return null
        val nearest = state.layers[targetRank] ?: emptyList()
        if (nearest.isEmpty()) return null
        var start = Float.POSITIVE_INFINITY
        var end = Float.NEGATIVE_INFINITY
        for (id in nearest) {
            val r = rects[id] ?: continue
            start = min(start, startOf(r, isVertical))
            end = max(end, endOf(r, isVertical))
        }
        // Stays infinite when no node of the nearest group has a rect, and then no target is
        // returned.
        return if (!start.isFinite() || !end.isFinite()) null else (start + end) / 2f
    }

    private fun totalSize(
        group: List<NodeId>,
        measure: (NodeId) -> Size,
        spacingX: Float,
        isVertical: Boolean,
    ): Float {
        if (group.isEmpty()) return 0f
        var total = 0f
        // Spacing is added only between nodes, so two nodes of 40 and 60 with spacingX 10 give
        // 110, and a single node gives its own size.
        for ((i, id) in group.withIndex()) {
            val s = measure(id)
            total += if (isVertical) s.height else s.width
            if (i < group.lastIndex) total += spacingX
        }
        return total
    }

    private fun shiftToOrigin(rects: MutableMap<NodeId, Rect>, isVertical: Boolean) {
        // Centering can push groups below 0 on the main axis; all rects move by the same amount so
        // their relative positions are kept.
        val minStart = rects.values.minOfOrNull { startOf(it, isVertical) } ?: return
        if (minStart >= 0f) return
        val delta = -minStart
        for ((id, rect) in rects.entries.toList()) {
            rects[id] = offsetRect(rect, delta, isVertical)
        }
    }

    private fun offsetRect(rect: Rect, delta: Float, isVertical: Boolean): Rect {
        return if (isVertical) {
            Rect(rect.left, rect.top + delta, rect.right, rect.bottom + delta)
        } else {
            Rect(rect.left + delta, rect.top, rect.right + delta, rect.bottom)
        }
    }

    private fun startOf(rect: Rect, isVertical: Boolean) = if (isVertical) rect.top else rect.left

    private fun endOf(rect: Rect, isVertical: Boolean) = if (isVertical) rect.bottom else rect.right

    private fun centerOf(rect: Rect, isVertical: Boolean) = (startOf(rect, isVertical) + endOf(rect, isVertical)) / 2f

    private fun placeGroup(
        state: LayerState,
        measure: (NodeId) -> Size,
        spacingX: Float,
        isVertical: Boolean,
        rects: MutableMap<NodeId, Rect>,
        rank: Int,
        targetCenter: Float,
    ) {
        val group = state.layers[rank] ?: emptyList()
        if (group.isEmpty()) return
        // Group nodes were laid out from 0 on the main axis, so adding this offset centers the
        // span on targetCenter. With sizes 40 and 60 and spacingX 10 the span is 110; a target of
        // 200 gives offset 145 and a span of 145..255.
        val offset = targetCenter - totalSize(group, measure, spacingX, isVertical) / 2f
        for (id in group) {
            val rect = rects[id] ?: continue
            rects[id] = offsetRect(rect, offset, isVertical)
        }
    }

    private fun placeGroups(
        state: LayerState,
        rects: MutableMap<NodeId, Rect>,
        edges: List<Edge>,
        reversedPairs: Set<Pair<NodeId, NodeId>>,
        placedRanks: HashSet<Int>,
        isVertical: Boolean,
        measure: (NodeId) -> Size,
        spacingX: Float,
        ranks: Iterable<Int>
    ) {
        for (rank in ranks) {
            val group = state.layers[rank] ?: emptyList()
            if (group.isEmpty()) continue
            // Edge neighbours take priority; the nearest placed group is only the fallback, and a
            // group with neither is left where it is and not marked placed.
            val target = averageAlignment(group, state, rects, edges, reversedPairs, placedRanks, isVertical)
                ?: centerOfNearest(rank, state, rects, placedRanks, isVertical) ?: continue
            placeGroup(state, measure, spacingX, isVertical, rects, rank, target)
            // Marking the rank placed lets later groups in the same sweep align to it.
            placedRanks.add(rank)
        }
    }
}
