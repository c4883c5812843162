/*
 * Lays out a journey diagram as an optional title, a row of stage headers, and step boxes placed
 * under their stage, with each box's vertical position set by its score. The update method first
 * measures every stage and step through the injected Metrics. It then uses the tallest header and
 * tallest step to fix one shared band origin and row spacing. Finally it walks the stages left to
 * right, storing rectangles keyed by NodeId. The previous diagram is not read, and only node
 * positions and bounds are filled.
 */
package app.journey.layout

import diagram.geometry.Point
import diagram.geometry.Rect
import diagram.geometry.Size
import graphics.TextStyle
import diagram.layout.DiagramUpdater
import diagram.layout.LaidOutDiagram
import model.Journey
import model.Label
import diagram.model.NodeId
import model.Step
import diagram.options.LayoutOptions
import text.Insets
import text.Metrics
import kotlin.math.max

/**
 * Deterministic layout for [Journey] diagrams: a horizontal stage/step grid
 * with scores rendered as vertical band positions.
 *
 * Geometry:
 *
 * ```
 * [stage]   [stage]   [stage]                 ← stage header row
 * step score 5                                 ← band y = bandTop + (5-score)*rowGap
 * ...
 * ```
 *
 * Node ids: `"journey:title"`, `"journey:stage:0"`,
 * `"journey:step:0:0"` (stage idx, step idx).
 */
class JourneyLayout(private val measurer: Metrics = Insets()) : DiagramUpdater<Journey> {

    private val titleStyle = TextStyle("sans-serif", fontSize = 14f, weight = 600)
    private val stageStyle = TextStyle("sans-serif", fontSize = 12f, weight = 600)
    private val stepStyle = TextStyle("sans-serif", fontSize = 11f, weight = 600)
    private val scoreStyle = TextStyle("sans-serif", fontSize = 10f)

    override fun update(previous: LaidOutDiagram?, source: Journey, options: LayoutOptions): LaidOutDiagram {
        val rects = linkedMapOf<NodeId, Rect>()
        val margin = 20f
        val titleGap = 18f
        val scoreRowGap = 20f
        val stageWidth = 220f
        val stageGap = 32f
        val stepGap = 24f
        val stepWidth = 110f
        val stepMinHeight = 72f
        val stepPadX = 16f
        val stepPadY = 12f
        val tagMetaGapY = 6f

        var cursorY = margin
        val title = source.title
        if (!title.isNullOrBlank()) {
            // A blank or null title gets no node, and cursorY then stays at the margin, so the
            // stage row starts there.
            val measured = measurer.measure(title, titleStyle, maxWidth = 900f)
            rects[NodeId("journey:title")] = Rect(Point(margin, cursorY), Size(measured.width, measured.height))
            cursorY += measured.height + titleGap
        }

        // Stage row — measure stage headers, build the steps per stage and
        // grow stage containers to fit the stacked steps.
        val stageGroups = source.stages.map { stage ->
            val label = (stage.label as? Label.Text)?.text ?: ""
            val measured = measurer.measure(label, stageStyle, maxWidth = stageWidth)
            val steps = stage.steps.map { step ->
                val actor = (step.label as? Label.Text)?.text ?: ""
                val tags = step.tags.mapNotNull { (it as? Label.Text)?.text }.joinToString(", ")
                val measuredActor = measurer.measure(actor, stepStyle, maxWidth = stepWidth - stepPadX * 2)
                val measuredScore = measurer.measure("score ${step.score}", scoreStyle, maxWidth = stepWidth - stepPadX * 2)
                val measuredTags = measurer.measure(tags, scoreStyle, maxWidth = stepWidth - stepPadX * 2)
                // Worked example: actor 14, score 12 and tags 12 high gives 14+12+12+24+12 = 74,
                // just over the 72 floor.
                val height = max(stepMinHeight, measuredActor.height + measuredScore.height + measuredTags.height + stepPadY * 2 + tagMetaGapY * 2)
                StepBox(
                    step = step,
                    width = max(stepWidth, max(measuredActor.width, max(measuredScore.width, measuredTags.width)) + stepPadX * 2),
                    height = height,
                )
            }
            // coerceAtLeast keeps an empty stage at 0 instead of subtracting one gap, so its width
            // falls back to the header or 220.
            val totalW = steps.sumOf { it.width.toDouble() }.toFloat() + stepGap * (steps.size - 1).coerceAtLeast(0)
            Triple(measured, steps, max(stageWidth, max(measured.width, totalW)))
        }

        val stageHeaderH = stageGroups.maxOfOrNull { it.first.height } ?: 0f

        // With no steps anywhere, the minimum height stands in so band and row spacing are still
        // defined.
        val maxStepHeight = stageGroups.flatMap { it.second }.maxOfOrNull { it.height } ?: stepMinHeight

        // bandY is the centre line for score-5 steps, half a step below the header row plus its
        // gap.
        val bandY = cursorY + stageHeaderH + scoreRowGap + maxStepHeight / 2f
        val scoreLevels = 5
        val rowGap = max(72f, maxStepHeight + 24f)

        var stageX = margin

        for (si in 0 until source.stages.size) {
            val (stageHeaderMeasured, steps, stageW) = stageGroups[si]
            // The stored stage rect covers only the header text, not the full stageW column
            // reserved for its steps.
            val stageRect = Rect(Point(stageX, cursorY), Size(stageHeaderMeasured.width, stageHeaderMeasured.height))
            rects[NodeId("journey:stage:$si")] = stageRect

            // Center steps horizontally under the stage header.
            val totalW = steps.sumOf { it.width.toDouble() }.toFloat() +
                stepGap * (steps.size - 1).coerceAtLeast(0)
            // stageW is never smaller than totalW, so this offset is zero or positive and centres
            // the steps in the column.
            var sx = stageX + (stageW - totalW).coerceAtLeast(0f) / 2f

            steps.forEachIndexed { sti, box ->
                val cx = sx + box.width / 2f
                // Worked example: maxStepHeight 72 gives rowGap 96, so a score-3 step centres at
                // bandY + 192 and a score-1 step at bandY + 384.
                val stepCenterY = bandY + (scoreLevels - box.step.score) * rowGap
                val stepRect = Rect(Point(cx - box.width / 2f, stepCenterY - box.height / 2f), Size(box.width, box.height))
                rects[NodeId("journey:step:$si:$sti")] = stepRect
                sx += box.width + stepGap
            }
            stageX += stageW + stageGap
        }

        // Without stages the width is fixed at 480; otherwise it is the last stage's right edge
        // plus the margin.
        val totalW = if (source.stages.isEmpty()) 480f else stageX - stageGap + margin
        // rowGap * 4 reaches the score-1 centre line, and half a step plus the margin clears its
        // box, with 500 as the floor.
        val totalH = max(500f, bandY + rowGap * 4f + maxStepHeight / 2f + margin)

        return LaidOutDiagram(
            source = source,
            nodePositions = rects,
            edgeRoutes = emptyList(),
            clusterRects = emptyMap(),
            bounds = Rect(0f, 0f, totalW, totalH),
        )
    }

    private data class StepBox(
        val step: Step,
        val width: Float,
        val height: Float,
    )
}
