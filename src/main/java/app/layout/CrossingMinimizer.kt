package app.layout

import graph.Edge
import diagram.model.NodeId

object CrossingMinimizer {
    fun reduceCrossings(
        edges: List<Edge>,
        reversedPairs: Set<Pair<NodeId, NodeId>>,
        layers: LayerState,
        iterations: Int = 24
    ) {

        val maxRank = layers.maxRank()
        // With maxRank 0 or -1 (one layer or no ranks) there is no pair of adjacent layers to
        // compare.
        if (maxRank < 1) return // менше двох шарів — нічого мінімізувати

        // Нормалізуємо пари: якщо ребро було розвернуте на цикли — дзеркалимо пару
        val norm = edges.map { e ->
            val key = e.from to e.to
            // Flips pairs found in reversedPairs so that edges reversed during cycle breaking
            // point from lower to higher rank, matching how countCrossings and reorderLayer read
            // them.
            if (key in reversedPairs) (e.to to e.from) else key
        }

        // Стартова кількість схрещувань (для раннього стопу)
        var bestCrossings = countCrossings(norm, layers, maxRank)
        var bestOrder = layers.layers.mapValues { it.value.toList() }

        repeat(iterations) {
            // вниз → (1..max), вгору ← (max-1..0)
            for (r in 1..maxRank) reorderLayer(r, r - 1, norm, layers)
            // The upward pass orders each layer by the one below it, starting at maxRank-1 so that
            // layer maxRank+1 is never read.
            for (r in maxRank - 1 downTo 0) reorderLayer(r, r + 1, norm, layers)

            val now = countCrossings(norm, layers, maxRank)
            // Stops on the first sweep that fails to lower the count, so a sweep that only ties or
            // worsens ends the loop; its reordering is rolled back to the best order seen.
            if (now >= bestCrossings) { // стоп — більше не покращуємо
                bestOrder.forEach { (rank, order) -> layers.layers.getValue(rank).apply { clear(); addAll(order) } }
                return
            }
            bestCrossings = now
            bestOrder = layers.layers.mapValues { it.value.toList() }
        }
    }

    private fun countCrossings(
        edges: List<Pair<NodeId, NodeId>>,
        layers: LayerState,
        maxRank: Int
    ): Int {
        var crossings = 0
        for (r in 0 until maxRank) {
            val upNodes = layers.layers[r] ?: continue
            val downNodes = layers.layers[r + 1] ?: continue
            val upIndex = upNodes.mapIndexed { i, n -> n to i }.toMap()
            val downIndex = downNodes.mapIndexed { i, n -> n to i }.toMap()

            // Стандартна постановка: ребра між r і r+1 видно за парами (idx_u, idx_v)
            val idxPairs = ArrayList<IntArray>()
            for (e in edges) {
                val (u, v) = e
                // Only edges running from layer r to layer r+1 count here; edges that skip layers
                // or run upward are dropped.
                val iu = upIndex[u] ?: continue
                val iv = downIndex[v] ?: continue
                idxPairs += intArrayOf(iu, iv)
            }
            // O(E^2) простий підрахунок
            for (i in idxPairs.indices) {
                for (j in i + 1 until idxPairs.size) {
                    val a = idxPairs[i]
                    val b = idxPairs[j]
                    // Two edges cross only when their order is strictly reversed between layers; a
                    // shared endpoint on either side is not counted.
                    if ((a[0] < b[0] && a[1] > b[1]) || (a[0] > b[0] && a[1] < b[1])) {
                        crossings++
                    }
                }
            }
        }
        return crossings
    }

    private fun reorderLayer(
        row: Int,
        adjRow: Int,
        edges: List<Pair<NodeId, NodeId>>,
        layers: LayerState
    ) {
        val nodes = layers.layers[row] ?: return
        val adjNodes = layers.layers[adjRow] ?: return
        val adjIndex = adjNodes.mapIndexed { i, n -> n to i }.toMap()

        // barycenter: середнє позицій сусідів
        val bary = HashMap<NodeId, Double>(nodes.size)
        val deg = HashMap<NodeId, Int>(nodes.size)
        nodes.forEach { nid -> bary[nid] = 0.0; deg[nid] = 0 }

        // Для кожного ребра беремо індекс сусіда (row±1) і накопичуємо
        for ((u, v) in edges) {
            // Going down, a node in row is the edge target and its neighbor the source; going up
            // the roles swap, so each node is matched only against the adjacent row.
            val (node, neighbor) = if (row < adjRow) (u to v) else (v to u)
            if (bary.containsKey(node)) {
                // Neighbors outside adjRow add nothing to the sum or the degree.
                val idx = adjIndex[neighbor] ?: continue
                bary[node] = bary.getValue(node) + idx
                deg[node] = deg.getValue(node) + 1
            }
        }

        // Сорт: бари або локальний індекс, якщо ізольований
        val localIndex: Map<NodeId, Int> = nodes.mapIndexed { i, n -> n to i }.toMap()
        val cmp = BarycenterComparator(bary = bary, deg = deg, localIndex = localIndex)
        // Isolated nodes keep their slots and only the others are sorted, so the comparator
        // never mixes the two orders.
        val connected = nodes.filter { deg.getValue(it) > 0 }.sortedWith(cmp).iterator()
        val sorted = nodes.map { if (deg.getValue(it) == 0) it else connected.next() }

        // Replaces contents in place so the list held by layers keeps its identity.
        nodes.clear()
        nodes.addAll(sorted)
    }

    // сталий стан компаратора: ніяких побічних ефектів
    private class BarycenterComparator(
        private val bary: Map<NodeId, Double>,
        private val deg: Map<NodeId, Int>,
        private val localIndex: Map<NodeId, Int>
    ) : Comparator<NodeId> {
        override fun compare(a: NodeId, b: NodeId): Int {
            val dega = deg.getValue(a)
            val degb = deg.getValue(b)
            // Nodes with no neighbor in the adjacent row are not sorted (see reorderLayer); the
            // others go by mean neighbor index, e.g. bary 5 over deg 2 gives 2.5.
            return if (dega == 0 || degb == 0) {
                localIndex.getValue(a).compareTo(localIndex.getValue(b))
            } else {
                val av = bary.getValue(a) / dega
                val bv = bary.getValue(b) / degb
                when (val c = av.compareTo(bv)) {
                    0 -> localIndex.getValue(a)
                        .compareTo(localIndex.getValue(b))

                    else -> c
                }
            }
        }
    }
}
