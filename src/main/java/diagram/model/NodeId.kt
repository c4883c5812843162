package diagram.model

/** Identity of a node, shared by the models and the laid-out geometry. */
data class NodeId(val value: String)
