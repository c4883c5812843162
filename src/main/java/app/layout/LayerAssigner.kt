package app.layout

import graph.Edge
import graph.Node
import diagram.model.NodeId

object LayerAssigner {
    fun assignLayers(
        nodes: List<Node>,
        edges: List<Edge>,
        reversedPairs: Set<Pair<NodeId, NodeId>>,
        layers: LayerState
    ) {
        // Готуємо "прочищений" список ребер (мирор на цикли)
        val adjusted = edges.map { e ->
            val t = (e.from to e.to)
            // Reversed pairs are mirrored so the adjacency forms a DAG, and the longest-path
            // ranking below can settle.
            if (t in reversedPairs) (e.to to e.from) else t
        }

        // Вхідні сусіди для кожного вузла (після мирору)
        val incomingAdj = LinkedHashMap<NodeId, MutableList<NodeId>>()

        adjusted.forEach { e ->
            val (u, v) = e
            // A self-loop would make a node its own predecessor, so it adds no rank.
            if (u == v) return@forEach
            incomingAdj.getOrPut(v) { mutableListOf() }.add(u)
        }

        nodes.forEach { n ->
            layers.ranks[n.id] = 0
        }

        // Ітеративна релаксація: ранг вузла = найбільший ранг попередників + 1
        val maxIterations = nodes.size + 1 // гарантовано конвергує для DAG

        var changed = true
        var iteration = 0
        while (changed && iteration < maxIterations) {
            changed = false
            nodes.forEach { n ->
                val preds = incomingAdj[n.id] ?: return@forEach
                val bestRank = run {
                    var maxRank = -1
                    for (p in preds) {
                        // A predecessor absent from nodes counts as rank 0.
                        val r = layers.ranks[p] ?: 0
                        if (r > maxRank) maxRank = r
                    }
                    maxRank + 1
                }
                val cur = layers.ranks[n.id] ?: 0
                if (bestRank > cur) {
                    layers.ranks[n.id] = bestRank
                    changed = true
                }

            }
            iteration++
        }

        // Будуємо layers[rank] -> [node...]
        layers.layers.clear()
        for (n in nodes) {
            // Every node got a rank above, so getValue cannot fail for ids taken from nodes.
            val r = layers.ranks.getValue(n.id)
            layers.layers.getOrPut(r) { mutableListOf() }.add(n.id)
        }
    }
}
