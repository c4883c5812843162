/*
 * A graph node that carries only its NodeId.
 */
package graph

import diagram.model.NodeId

data class Node(val id: NodeId)
