package app.layout

import graph.Edge
import graph.Node
import diagram.model.NodeId

object CycleBreaker {
    /**
     * @return множина пар (u -> v), які потрібно РОЗВЕРНУТИ, щоб зняти всі цикли.
     * Ми не змінюємо вихідний список edges — лише вказуємо, які пари дзеркалимо.
     */
    fun breakCycles(nodes: List<Node>, edges: List<Edge>): Set<Pair<NodeId, NodeId>> {
        if (edges.isEmpty()) return emptySet()
        val out: MutableMap<NodeId, MutableList<Edge>> = linkedMapOf()
        edges.forEach { e ->
            out.getOrPut(e.from) { mutableListOf() }.add(e)
        }

        val state = HashMap<NodeId, VisitState>(nodes.size)
        val reversed = HashSet<Pair<NodeId, NodeId>>()

        // Uses an explicit stack of edge iterators, so a deep graph does not overflow the call
        // stack.
        fun dfs(u: NodeId) {
            data class Frame(val id: NodeId, val iter: Iterator<Edge>)

            val stack = ArrayDeque<Frame>()
            state[u] = VisitState.OPEN
            stack.add(Frame(u, out[u].orEmpty().iterator()))
            while (stack.isNotEmpty()) {
                val top = stack.last()
                if (!top.iter.hasNext()) {
                    state[top.id] = VisitState.DONE
                    stack.removeLast()
                } else {
                    val e = top.iter.next()
                    val v = e.to
                    when (state[v]) {
                        null -> {
                            state[v] = VisitState.OPEN
                            stack.add(Frame(e.to, out[v].orEmpty().iterator()))
                        }

                        VisitState.OPEN -> {
                            // ребро створює цикл → помітити пару (u->v) як такий, що треба розвернути
                            reversed.add(e.from to e.to)
                        }

                        // Cross and forward edges to finished nodes never close a cycle.
                        VisitState.DONE -> {/* вже обійдено, продовжуємо */
                        }
                    }
                }
            }
        }


        // обхід у глибину з кожного ще не завершеного вузла, у порядку списку nodes
        for (n in nodes) {
            // Nodes reached from an earlier start are already DONE and are skipped.
            if (state[n.id] != VisitState.DONE) dfs(n.id)
        }

        return reversed
    }

    private enum class VisitState {
        OPEN,
        DONE
    }
}
