/*
 * Builds a new SequenceLayoutEngine from the given metrics on each create call.
 */
package app.factory

import text.Metrics
import model.SequenceDiagram
import diagram.layout.DiagramUpdater

/**
 * Layout factory for sequence diagrams.
 */
object StructLayoutFactory {
    fun create(metrics: Metrics): DiagramUpdater<SequenceDiagram> {
        return SequenceLayoutEngine(metrics)
    }
}
