/*
 * Graph model for the general layout: nodes, directed edges, and settings whose rank direction
 * defaults to none.
 */
package model

import diagram.model.Diagram
import diagram.options.RankDir
import graph.Edge
import graph.Node

data class GraphDiagram(
    val nodes: List<Node>,
    val edges: List<Edge>,
    val settings: GraphSettings = GraphSettings(),
) : Diagram

data class GraphSettings(val rankDir: RankDir? = null)
