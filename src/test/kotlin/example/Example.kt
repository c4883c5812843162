/*
 * A runnable example: builds a four-node graph in which check and retry point at each other, lays
 * it out through LayoutFactory with fixed node sizes, and prints each node's rect and each edge's
 * points.
 */
package example

import app.mapping.LayoutFactory
import diagram.geometry.Size
import diagram.model.NodeId
import diagram.options.LayoutOptions
import graph.Edge
import graph.Node
import model.GraphDiagram

/** Lays out a small graph with a cycle and prints each node's rect and each edge's points. */
fun main() {
    val ids = listOf("start", "check", "retry", "done").map(::NodeId)
    val (start, check, retry, done) = ids
    val graph = GraphDiagram(
        nodes = ids.map(::Node),
        edges = listOf(Edge(start, check), Edge(check, retry), Edge(retry, check), Edge(check, done)),
    )
    // Every node is 120 by 48. cyclic is set because check and retry form a loop, and update gets
    // no previous layout.
    val laidOut = LayoutFactory.create(Size(120f, 48f), null).update(null, graph, LayoutOptions(cyclic = true))
    for ((id, rect) in laidOut.nodePositions) {
        println("${id.value}: left=${rect.left} top=${rect.top} right=${rect.right} bottom=${rect.bottom}")
    }
    for (route in laidOut.edgeRoutes) {
        println("${route.from.value} -> ${route.to.value}: " + route.points.joinToString(" ") { "(${it.x}, ${it.y})" })
    }
}
