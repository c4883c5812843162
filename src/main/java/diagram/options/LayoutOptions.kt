package diagram.options

/**
 * Options shared by every layout engine. [keepExisting] keeps the rects of nodes found in the
 * previous layout, where an engine supports re-layout.
 */
data class LayoutOptions(
    val rankDir: RankDir? = null,
    val cyclic: Boolean = false,
    val nodeSeparation: Float = 40f,
    val rankSeparation: Float = 60f,
    val padding: Padding = Padding(20f, 20f),
    val attributes: Map<String, String> = emptyMap(),
    val keepExisting: Boolean = false,
)
