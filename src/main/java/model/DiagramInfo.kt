package model

/** Properties read from the diagram's source, such as "plantuml.sequence.boxes". */
data class DiagramInfo(val properties: Map<String, String> = emptyMap())
