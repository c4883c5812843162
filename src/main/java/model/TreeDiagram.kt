package model

import diagram.model.Diagram

data class TreeDiagram(val root: StructNode, val info: DiagramInfo = DiagramInfo()) : Diagram

/** A node of a struct tree; [key] is its name inside its parent object, if it has one. */
sealed class StructNode {
    /**
     * Null for the root and for array elements. Layout node ids use child indices, never keys.
     */
    abstract val key: String?

    data class Object(override val key: String?, val children: List<StructNode>) : StructNode()

    data class Array(override val key: String?, val children: List<StructNode>) : StructNode()

    data class Value(override val key: String?, val value: String) : StructNode()
}
