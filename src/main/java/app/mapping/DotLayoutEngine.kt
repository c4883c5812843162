/*
 * Lays out a GraphDiagram as node boxes and edge routes, and keeps ranks, boxes and routes between
 * calls. update picks the rank direction and seeds empty caches from a previous diagram. It then
 * runs either a full cyclic relayout, which clears the caches, or an incremental ranked pass that
 * only places nodes without a rank. Both paths end in buildDiagram, which reroutes the changed
 * edges and computes the bounds. Edge routes are cached under from/to/index keys, so every pass
 * must number edges in the same order as the graph's edge list.
 */
package app.mapping

import diagram.layout.DiagramUpdater
import diagram.layout.EdgeRoute
import diagram.layout.EdgeRouteKey
import diagram.layout.LaidOutDiagram
import diagram.layout.LayoutState
import diagram.layout.RouteShape
import diagram.geometry.Point
import diagram.geometry.Rect
import diagram.geometry.Size
import app.layout.CrossingMinimizer
import app.layout.CycleBreaker
import app.layout.LayerAssigner
import app.layout.LayerState
import app.layout.LayoutEngine
import graph.Alignment
import graph.Edge
import model.GraphDiagram
import diagram.model.NodeId
import diagram.options.RankDir
import diagram.options.LayoutOptions
import app.routing.EdgeRouteFactory
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The caches are keyed only by node ids and edge keys. By default nodeSizer gives every node
 * defaultNodeSize.
 */
internal class DotLayoutEngine(
    private val defaultNodeSize: Size = Size(120f, 48f),
    private val nodeSizer: (NodeId) -> Size = { defaultNodeSize },
) : DiagramUpdater<GraphDiagram> {
    // Holds each node's rank and the per-rank node lists. The incremental path keeps it across
    // calls, and the cyclic path rebuilds it.
    private val rankAssignment = LayerState()
    // In ranked mode a box is written only for a node that has none, so a node that was placed
    // once keeps its position.
    private val nodeBoxes = LinkedHashMap<NodeId, Rect>()
    // Cached routes are reused for edges that are not active in the current pass.
    private val edgeRoutes = LinkedHashMap<EdgeRouteKey, EdgeRoute>()
    // It is replaced by a previous diagram's state only while its own node positions are empty,
    // and every buildDiagram overwrites it.
    private var lastLayout: LayoutState = LayoutState.empty()

    override fun update(
        previous: LaidOutDiagram?,
        graph: GraphDiagram,
        options: LayoutOptions,
    ): LaidOutDiagram {
        // An explicit rankDir in the options wins, and the graph's setting is used only when the
        // options leave it null.
        val resolvedOptions = if (options.rankDir == null) {
            options.copy(rankDir = graph.settings.rankDir ?: options.rankDir)
        } else {
            options
        }
        // Seeding runs before layout so that the incremental path can reuse boxes and routes from
        // the previous diagram.
        applyPreviousLayout(previous)
        return if (resolvedOptions.cyclic) {
            layoutWithCycles(graph, resolvedOptions)
        } else {
            layoutRanked(graph, resolvedOptions)
        }
    }

    // Each cache is filled only while it is empty, so a previous diagram never overwrites state
    // this instance has already built. A null previous changes nothing.
    private fun applyPreviousLayout(previous: LaidOutDiagram?) {
        previous ?: return
        if (nodeBoxes.isEmpty() && previous.layoutState.nodePositions.isNotEmpty()) {
            nodeBoxes.putAll(previous.layoutState.nodePositions)
        }
        if (edgeRoutes.isEmpty() && previous.layoutState.edgeRoutesByKey.isNotEmpty()) {
            edgeRoutes.putAll(previous.layoutState.edgeRoutesByKey)
        }
        if (lastLayout.nodePositions.isEmpty()) {
            lastLayout = previous.layoutState
        }
    }

    // Incremental layout: only nodes without a rank are placed, one rank below their ranked predecessors.
    private fun layoutRanked(graph: GraphDiagram, options: LayoutOptions): LaidOutDiagram {
        // Maps each target to its sources. Parallel edges add duplicate sources, which does not
        // change the maxOf below.
        val predecessors = graph.edges
            .groupBy({ it.to }, { it.from })
        // Nodes no longer in the graph lose their rank and box, so they are neither placed,
        // counted in the bounds nor routed around.
        val present = graph.nodes.mapTo(HashSet()) { it.id }
        rankAssignment.ranks.keys.retainAll(present)
        // Removes vanished ids from every layer list and drops any layer left empty.
        rankAssignment.layers.values.removeAll { it.retainAll(present); it.isEmpty() }
        nodeBoxes.keys.retainAll(present)
        val newNodes = mutableSetOf<NodeId>()
        for (node in graph.nodes) {
            // A node that is already ranked keeps its rank even if its incoming edges changed.
            if (rankAssignment.ranks.containsKey(node.id)) continue
            // Only predecessors ranked so far count, so the rank depends on graph.nodes order.
            // With A->B and B listed first, B gets rank 0. Ranked predecessors at ranks 0 and 2
            // give rank 3.
            val incomingRanks = predecessors[node.id]
                ?.filter { rankAssignment.ranks.containsKey(it) } ?: emptyList()
            val rank = if (incomingRanks.isEmpty()) 0 else incomingRanks.maxOf { rankAssignment.ranks.getValue(it) } + 1
            rankAssignment.setRank(node.id, rank)
            newNodes += node.id
        }
        // Positions are computed for all ranked nodes, but the loop below stores only the missing
        // boxes.
        val positions = LayoutEngine.layout(
            state = rankAssignment,
            measure = nodeSizer,
            spacingX = options.nodeSeparation,
            spacingY = options.rankSeparation,
            alignment = alignmentOf(options.rankDir),
        )
        for ((nodeId, rect) in positions) {
            if (!nodeBoxes.containsKey(nodeId)) {
                nodeBoxes[nodeId] = rect
            }
        }
        // Active edges are those touching a new node or having no cached route yet.
        val updatedEdges = collectEdges(graph.edges, newNodes, includeAll = false)
        return buildDiagram(graph, options, updatedEdges)
    }

    private fun layoutWithCycles(graph: GraphDiagram, options: LayoutOptions): LaidOutDiagram {
        // The full relayout discards every cache, so no earlier position survives.
        rankAssignment.clear()
        nodeBoxes.clear()
        edgeRoutes.clear()
        val reversedPairs = CycleBreaker.breakCycles(graph.nodes, graph.edges)
        // The pairs reversed to break cycles are also recorded in the rank state.
        rankAssignment.edges.addAll(reversedPairs)
        LayerAssigner.assignLayers(graph.nodes, graph.edges, reversedPairs, rankAssignment)
        val allNodes = graph.nodes.map { it.id }.toSet()
        // Rank constraints are applied after layer assignment and before crossing reduction, so
        // the reduction sees the constrained ranks.
        applyRankConstraints(options, allNodes, rankAssignment)
        CrossingMinimizer.reduceCrossings(graph.edges, reversedPairs, rankAssignment)
        val positions = LayoutEngine.layout(
            state = rankAssignment,
            edges = graph.edges,
            reversedPairs = reversedPairs,
            measure = nodeSizer,
            spacingX = options.nodeSeparation,
            spacingY = options.rankSeparation,
            alignment = alignmentOf(options.rankDir),
        )
        nodeBoxes.putAll(positions)
        // Every edge is active, so all edges are rerouted.
        val updatedEdges = collectEdges(graph.edges, graph.nodes.mapTo(LinkedHashSet()) { it.id }, includeAll = true)
        return buildDiagram(graph, options, updatedEdges)
    }

    // LayoutEngine lays ranks out down the page for RIGHT and left to right for TOP, and mirrors
    // them for LEFT and BOTTOM.
    private fun alignmentOf(rankDir: RankDir?): Alignment = when (rankDir) {
        RankDir.TB, null -> Alignment.RIGHT
        RankDir.BT -> Alignment.LEFT
        RankDir.LR -> Alignment.TOP
        RankDir.RL -> Alignment.BOTTOM
    }

    private fun buildDiagram(
        graph: GraphDiagram,
        options: LayoutOptions,
        activeEdges: Set<EdgeRouteKey>,
    ): LaidOutDiagram {
        // Keys are rebuilt with a fresh counter in graph edge order, which matches the keys
        // collectEdges produced from the same list.
        val seen = mutableSetOf<EdgeRouteKey>()
        val counter = mutableMapOf<Pair<NodeId, NodeId>, Int>()
        for (edge in graph.edges) {
            val key = edgeKey(edge, counter)
            seen.add(key)
            // An inactive edge with a cached route keeps that route. An inactive edge without one
            // is still routed.
            if (key !in activeEdges && edgeRoutes.containsKey(key)) continue
            // An edge whose endpoint has no box gets no new route.
            val fromBox = nodeBoxes[edge.from] ?: continue
            val toBox = nodeBoxes[edge.to] ?: continue
            edgeRoutes[key] = routeEdge(edge, fromBox, toBox, options)
        }
        // Drops routes of edges that left the graph. seen also holds the edges skipped above, so
        // their cached routes stay.
        edgeRoutes.keys.retainAll(seen)

        val routes = edgeRoutes.values.toList()
        val routePoints = routes.flatMap { it.points }
        // Each axis falls back to 0 when there are no boxes or no points.
        val maxX = nodeBoxes.values.maxOfOrNull { it.right } ?: 0f
        val maxY = nodeBoxes.values.maxOfOrNull { it.bottom } ?: 0f
        val routeMaxX = routePoints.maxOfOrNull { it.x } ?: 0f
        val routeMaxY = routePoints.maxOfOrNull { it.y } ?: 0f
        val padding = options.padding
        // The maps are copied, so later changes to the caches do not alter the returned state.
        val layoutState = LayoutState(
            nodePositions = LinkedHashMap(nodeBoxes),
            edgeRoutesByKey = LinkedHashMap(edgeRoutes),
            bounds = Rect.of(
                0f,
                0f,
                max(maxX, routeMaxX) + padding.horizontal,
                max(maxY, routeMaxY) + padding.vertical,
            ),
            dirtyEdgeKeys = activeEdges,
        )
        lastLayout = layoutState
        return LaidOutDiagram(
            source = graph,
            nodePositions = layoutState.nodePositions,
            edgeRoutes = routes,
            bounds = layoutState.bounds,
            seq = 0L,
            layoutState = layoutState,
        )
    }

    // With includeAll every key is returned. Otherwise an edge is skipped when it has a cached
    // route and both of its ends are old nodes.
    private fun collectEdges(
        edges: List<Edge>,
        newNodes: Set<NodeId>,
        includeAll: Boolean,
    ): Set<EdgeRouteKey> {
        val result = mutableSetOf<EdgeRouteKey>()
        val counter = mutableMapOf<Pair<NodeId, NodeId>, Int>()
        for (edge in edges) {
            val key = edgeKey(edge, counter)
            if (
                !includeAll &&
                edgeRoutes.containsKey(key) &&
                !newNodes.contains(edge.from) &&
                !newNodes.contains(edge.to)
            ) {
                continue
            }
            result.add(key)
        }
        return result
    }

    // Parallel edges between the same pair of nodes are told apart by their running index.
    private fun edgeKey(edge: Edge, counter: MutableMap<Pair<NodeId, NodeId>, Int>): EdgeRouteKey {
        val pair = edge.from to edge.to
        val index = counter[pair] ?: 0
        counter[pair] = index + 1
        return EdgeRouteKey(edge.from, edge.to, index)
    }

    // Edges spanning more than one rank are rerouted around nodes lying on the ranks in between.
    private fun routeEdge(
        edge: Edge,
        from: Rect,
        to: Rect,
        options: LayoutOptions,
    ): EdgeRoute {
        val base = EdgeRouteFactory.create(edge.from, from, edge.to, to, options.rankDir)
        // Unranked endpoints and edges between adjacent ranks keep the base route. An edge from
        // rank 1 to rank 4 is checked against ranks 2 and 3.
        val fromRank = rankAssignment.ranks[edge.from] ?: return base
        val toRank = rankAssignment.ranks[edge.to] ?: return base
        if (abs(toRank - fromRank) <= 1) return base

        // The detour starts and ends at the base route's own endpoints.
        val first = base.points.first()
        val last = base.points.last()
        val horizontal = options.rankDir == RankDir.LR || options.rankDir == RankDir.RL
        val obstacles = findObstacles(
            edge.from,
            edge.to,
            fromRank,
            toRank,
            first,
            last,
            horizontal,
            max(6f, options.nodeSeparation / 4f),
        )
        if (obstacles.isEmpty()) return base
        return if (horizontal) {
            routeBelowObstacles(edge, first, last, obstacles, options)
        } else {
            routeRightOfObstacles(edge, first, last, obstacles, options)
        }
    }

    private fun findObstacles(
        fromId: NodeId,
        toId: NodeId,
        fromRank: Int,
        toRank: Int,
        start: Point,
        end: Point,
        horizontal: Boolean,
        clearance: Float,
    ): List<Rect> {
        // An obstacle is a node on a rank strictly between the ends whose box, widened by the
        // clearance across the route, covers the start's cross coordinate and overlaps the span
        // between the endpoints.
        val minRank = minOf(fromRank, toRank)
        val maxRank = maxOf(fromRank, toRank)
        val minAlong = if (horizontal) minOf(start.x, end.x) else minOf(start.y, end.y)
        val maxAlong = if (horizontal) maxOf(start.x, end.x) else maxOf(start.y, end.y)
        // Only the start's cross coordinate is tested, as if the route ran straight along the rank
        // axis.
        val axis = if (horizontal) start.y else start.x
        val result = arrayListOf<Rect>()
        for ((id, rect) in nodeBoxes) {
            if (id == fromId || id == toId) continue
            val rank = rankAssignment.ranks[id] ?: continue
            if (rank <= minRank || rank >= maxRank) continue
            val hit = if (horizontal) {
                axis >= rect.top - clearance && axis <= rect.bottom + clearance && rect.right >= minAlong && rect.left <= maxAlong
            } else {
                axis >= rect.left - clearance && axis <= rect.right + clearance && rect.bottom >= minAlong && rect.top <= maxAlong
            }
            if (hit) result.add(rect)
        }
        return result
    }

    private fun routeRightOfObstacles(
        edge: Edge,
        start: Point,
        end: Point,
        obstacles: List<Rect>,
        options: LayoutOptions,
    ): EdgeRoute {
        // The lane lies past the rightmost obstacle by at least 18. A nodeSeparation of 60 gives a
        // gap of 30.
        val laneX = obstacles.maxOf { it.right } + max(18f, options.nodeSeparation / 2f)
        val direction = if (end.y >= start.y) 1f else -1f
        // With start y 0, end y 300 and rankSeparation 50, clearance is min(100, 25) = 25, so the
        // bends sit at y 25 and y 275. The clearance never drops below 12.
        val clearance = min(abs(end.y - start.y) / 3f, options.rankSeparation / 2f).coerceAtLeast(12f)
        val startLane = start.y + direction * clearance
        val endLane = end.y - direction * clearance
        // The six points form an orthogonal detour: out along the rank axis, across to the lane,
        // along the lane, and back in to the end.
        return EdgeRoute(
            from = edge.from,
            to = edge.to,
            points = listOf(
                start,
                Point(start.x, startLane),
                Point(laneX, startLane),
                Point(laneX, endLane),
                Point(end.x, endLane),
                end,
            ),
            shape = RouteShape.Orthogonal,
        )
    }

    private fun routeBelowObstacles(
        edge: Edge,
        start: Point,
        end: Point,
        obstacles: List<Rect>,
        options: LayoutOptions,
    ): EdgeRoute {
        // This mirrors routeRightOfObstacles, with the lane below the lowest obstacle bottom and
        // the bends measured along x.
        val laneY = obstacles.maxOf { it.bottom } + max(18f, options.nodeSeparation / 2f)
        val direction = if (end.x >= start.x) 1f else -1f
        val clearance = min(abs(end.x - start.x) / 3f, options.rankSeparation / 2f).coerceAtLeast(12f)
        val startLane = start.x + direction * clearance
        val endLane = end.x - direction * clearance
        return EdgeRoute(
            from = edge.from,
            to = edge.to,
            points = listOf(
                start,
                Point(startLane, start.y),
                Point(startLane, laneY),
                Point(endLane, laneY),
                Point(endLane, end.y),
                end,
            ),
            shape = RouteShape.Orthogonal,
        )
    }

    private fun applyRankConstraints(
        options: LayoutOptions,
        nodes: Set<NodeId>,
        assignment: LayerState,
    ) {
        val constraints = parseRankConstraints(options.attributes, nodes)
        if (constraints.isEmpty()) return
        // maxRank is read once, before any constraint moves nodes, and is clamped to 0 when the
        // state has no ranks.
        val maxRank = assignment.maxRank().coerceAtLeast(0)
        for (constraint in constraints) {
            val valid = constraint.nodes.filter { assignment.ranks.containsKey(it) }
            if (valid.isEmpty()) continue
            // "same" lifts all members to their highest current rank, and unknown kinds are
            // skipped. A node named in several constraints ends at the rank set by the last one.
            val rank = when (constraint.kind) {
                "same" -> valid.maxOf { assignment.ranks[it] ?: 0 }
                "min" -> 0
                "max" -> maxRank
                "source" -> 0
                "sink" -> maxRank
                else -> continue
            }
            for (id in valid) {
                assignment.ranks[id] = rank
            }
        }
        // Changing ranks leaves the layer lists stale, so they are rebuilt here.
        orderRanks(assignment)
    }

    // Reads constraints stored as "dot.rank.<n>.kind" / "dot.rank.<n>.nodes" until the first missing index.
    private fun parseRankConstraints(
        attributes: Map<String, String>,
        nodes: Set<NodeId>,
    ): List<RankConstraint> {
        val items = arrayListOf<RankConstraint>()
        var index = 0
        while (true) {
            // Kinds are lowercased, so "Same" and "same" match.
            val kind = attributes["dot.rank.$index.kind"]?.lowercase() ?: break
            val raw = attributes["dot.rank.$index.nodes"] ?: ""
            // Node lists are comma-separated and trimmed, and ids not in the graph are dropped. An
            // index whose members all drop out is skipped, but parsing continues with the next
            // index.
            val members = raw
                .split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { NodeId(it) }
                .filter { it in nodes }
            if (members.isNotEmpty()) items.add(RankConstraint(kind, members))
            index++
        }
        return items
    }

    // Rebuilds the per-rank node lists from the current ranks, keeping the previous node order.
    private fun orderRanks(assignment: LayerState) {
        val order = arrayListOf<NodeId>()
        for (rank in assignment.layers.keys.sorted()) {
            order.addAll(assignment.layers[rank] ?: emptyList())
        }
        assignment.layers.clear()
        // Ids without a rank are dropped, and a ranked id missing from every layer list is not
        // added. With layers 0:[A,B] and 1:[C], moving C to rank 0 gives layer 0 = [A,B,C].
        for (id in order) {
            val rank = assignment.ranks[id] ?: continue
            assignment.layers.getOrPut(rank) { mutableListOf() }.add(id)
        }
    }

    // kind holds the lowercased attribute text exactly as parsed.
    private data class RankConstraint(val kind: String, val nodes: List<NodeId>)
}
