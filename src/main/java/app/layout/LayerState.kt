/*
 * Holds layering state shared by the layout passes: each node's rank, the node list for each rank,
 * and a set of node pairs.
 */
package app.layout

import diagram.model.NodeId

class LayerState {
    val ranks: MutableMap<NodeId, Int> = HashMap()        // щабель для кожного вузла

    val layers: MutableMap<Int, MutableList<NodeId>> = HashMap() // список вузлів на кожному шарі

    val edges: MutableSet<Pair<NodeId, NodeId>> = HashSet()

    /**
     * Returns -1 when no node has a rank yet.
     */
    fun maxRank(): Int = ranks.values.maxOrNull() ?: -1

    fun setRank(id: NodeId, rank: Int) {
        ranks[id] = rank
        layers.getOrPut(rank) { mutableListOf() }.add(id)
    }

    fun clear() {
        ranks.clear(); layers.clear(); edges.clear()
    }
}
