/*
 * A directed edge between two graph nodes, named by their NodeIds.
 */
package graph

import diagram.model.NodeId

data class Edge(val from: NodeId, val to: NodeId)
