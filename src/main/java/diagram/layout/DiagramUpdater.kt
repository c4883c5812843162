package diagram.layout

import diagram.model.Diagram
import diagram.options.LayoutOptions

/**
 * Optional layout-engine capability that can recompute geometry from a previous
 * [LaidOutDiagram] and a newer [Diagram].
 */
interface DiagramUpdater<I : Diagram> {
    /**
     * Returns a new snapshot built from the previous layout and the newer diagram.
     */
    fun update(previous: LaidOutDiagram?, diagram: I, options: LayoutOptions): LaidOutDiagram
}
