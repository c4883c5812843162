/*
 * Wireframe model: a document holds one root node of a tree. Inline and Group nodes nest children,
 * and Card, Text and Badge nodes are leaves.
 */
package model

import diagram.model.Diagram

/** A wireframe document. */
data class Document(val root: Node) : Diagram

/**
 * Every kind carries a label, so code can read it without matching on the subtype.
 */
sealed class Node {
    abstract val label: Label

    data class Card(override val label: Label) : Node()

    data class Text(override val label: Label) : Node()

    data class Badge(override val label: Label) : Node()

    data class Inline(override val label: Label, val children: List<Node>) : Node()

    data class Group(override val label: Label, val children: List<Node>) : Node()
}
