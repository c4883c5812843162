/*
 * Lays out a Timeline as boxes: an optional title, then for each track a title label, one slot per
 * distinct event time with its events stacked inside, and a swimlane box behind the slots. The
 * running vertical offset y is advanced as each piece is placed, so tracks stack downward in
 * order. Every rect is keyed by a NodeId string and passes through resolveBounds, so with
 * keepExisting a node already in the previous layout keeps its old rect. Heights come from text
 * measured with the injected Metrics, and the diagram bounds are the furthest right and bottom
 * edges plus padding.
 */
package app.timeline

import graphics.TextStyle
import diagram.geometry.Point
import diagram.geometry.Rect
import diagram.geometry.Size
import diagram.model.NodeId
import model.Label
import model.TimelineEvent
import model.Timeline
import model.Arrangement
import diagram.options.LayoutOptions
import text.Insets
import text.Metrics
import diagram.layout.DiagramUpdater
import diagram.layout.LaidOutDiagram

class TimelineLayout(
  private val textMeasurer: Metrics = Insets()
) : DiagramUpdater<Timeline> {

  private val titleFont = TextStyle("sans-serif", 14f, 600)
  private val trackFont = TextStyle("sans-serif", 12f, 600)
  private val eventFont = TextStyle("sans-serif", 12f)
  private val periodFont = TextStyle("sans-serif", 10f, 600)

  override fun update(
    previous: LaidOutDiagram?,
    next: Timeline,
    options: LayoutOptions
  ): LaidOutDiagram {
    val pad = 18f
    val gapY = 10f
    val gapX = 12f
    val baseW = 180f
    val baseH = 72f
    val widthEvents = 160f
    // With no previous layout this map is empty, so resolveBounds always falls back to the freshly
    // computed rect.
    val nodePositions = previous?.nodePositions ?: emptyMap()
    val positions = mutableMapOf<NodeId, Rect>()

    var y = pad
    next.title?.let { title ->
      title.takeIf(String::isNotBlank)?.let {
        val measured = textMeasurer.measure(it, titleFont)
        val bounds = Rect(Point(pad, y), Size(measured.width, measured.height))
        positions[NodeId("timeline:title")] =
          resolveBounds(nodePositions, NodeId("timeline:title"), bounds, options)
        // Blank or null titles place nothing and leave y unchanged.
        y += measured.height + gapY
      }
    }

    val events = next.events
    // Slot times come from all events, not just one track's, so every track gets the same slots in
    // ascending time order; a track with no event at a time still gets an empty slot of height 72.
    val slotTimes = events.map { it.time.value }.distinct().sorted()
    val slotIndex = slotTimes.withIndex().associate { (i, v) -> v to i }
    val arrangement = next.style.arrangement ?: Arrangement.HORIZONTAL

    next.tracks.forEach { track ->
      val trackId = NodeId("timeline:track:${track.id.value}")
      val trackTitle = when (val label = track.label) {
        is Label.Text -> label.text
        else -> track.id.value
      }
      val trackTitleSize = textMeasurer.measure(trackTitle, trackFont, maxWidth = 520f)
      val trackTitleBounds = Rect(Point(pad, y), Size(trackTitleSize.width, trackTitleSize.height))
      positions[trackId] = resolveBounds(nodePositions, trackId, trackTitleBounds, options)
      y += trackTitleSize.height + 6f
      // Saved before y moves past the slots, so the swimlane box starts at the top of the slots
      // rather than below them.
      val slotsTop = y

      val trackEvents = events.filter { it.trackId == track.id }
      val groupedEvents = trackEvents.groupBy { it.time.value }
      val slotHeights = slotTimes.associateWith { layoutSlotHeight(groupedEvents[it].orEmpty(), widthEvents) }

      // Places one time slot of the track and stacks its events inside it.
      fun layoutSlot(slot: Long, slotX: Float, slotY: Float) {
        val height = slotHeights[slot] ?: baseH
        val slotId = NodeId("timeline:slot:${track.id.value}:$slot")
        val bounds = Rect(Point(slotX, slotY), Size(baseW, height))
        positions[slotId] = resolveBounds(nodePositions, slotId, bounds, options)

        val items = groupedEvents[slot].orEmpty()
        // Items start 10 below the slot top and sit 6 apart, which matches the 20 of padding and
        // the 6 per item that layoutSlotHeight adds.
        var itemY = slotY + 10f
        items.forEach { evt ->
          val h = itemHeight(evt, widthEvents)
          val id = NodeId("timeline:item:${evt.id}")
          // A 10 inset on each side gives width 160, the same width the event text was wrapped to
          // in itemHeight.
          val b = Rect(Point(slotX + 10f, itemY), Size(baseW - 20f, h))
          positions[id] = resolveBounds(nodePositions, id, b, options)
          itemY += h + 6f
        }
      }

      var totalWidth: Float
      var totalHeight: Float

      if (arrangement == Arrangement.VERTICAL) {
        var slotY = y
        slotTimes.forEach { slot ->
          layoutSlot(slot, pad, slotY)
          slotY += (slotHeights[slot] ?: baseH) + gapY
        }
        // This includes a gap after the last slot; slots of 72 and 100 give 82 + 110 = 192.
        totalHeight = slotHeights.values.sumOf { (it + gapY).toDouble() }.toFloat()
        totalWidth = baseW
      } else {
        var slotX = pad
        slotTimes.forEach { slot ->
          layoutSlot(slot, slotX, y)
          slotX += baseW + gapX
        }
        // Three slots give 3 * 180 + 2 * 12 = 564.
        totalWidth = if (slotTimes.isEmpty()) 0f else (slotTimes.size * baseW) + ((slotTimes.size - 1) * gapX)
        // The tallest slot sets the row height; with no slots it is 72.
        totalHeight = slotHeights.values.maxOrNull() ?: baseH
      }

      y = y + totalHeight + gapX

      val swimlaneId = NodeId("timeline:trackBox:${track.id.value}")
      // Clamped to at least 180 by 72, so a track with no slots still gets a visible box.
      val swimlaneBounds = Rect(Point(pad, slotsTop), Size(maxOf(totalWidth, baseW), maxOf(totalHeight, baseH)))
      positions[swimlaneId] =
        resolveBounds(
          nodePositions,
          swimlaneId,
          swimlaneBounds,
          options
        )
    }

    // These fallbacks only apply when nothing was placed at all.
    val maxX = positions.values.maxOfOrNull { it.right } ?: (pad + baseW)
    val maxY = positions.values.maxOfOrNull { it.bottom } ?: (pad + baseH)

    return LaidOutDiagram(
      source = next,
      nodePositions = positions,
      edgeRoutes = emptyList(),
      clusterRects = emptyMap(),
      bounds = Rect.of(0f, 0f, maxX + pad, maxY + pad)
    )
  }

  /**
   * Items of height 30 and 40 give (36 + 46) - 6 + 20 = 96; a single item of height 24 gives 44,
   * which is raised to 72.
   */
  private fun layoutSlotHeight(items: List<TimelineEvent>, eventWidth: Float): Float {
    if (items.isEmpty()) {
      return 72f
    }
    val height =
      items.sumOf {
        (itemHeight(it, eventWidth) + 6f).toDouble()
      }
    return maxOf(72f, height.toFloat() - 6f + 20f)
  }

  private fun itemHeight(event: TimelineEvent, eventWidth: Float): Float {
    // Text is the "event" attribute if present, else the text label, else the event id.
    val eventTextValue =
      event.attributes["event"]
        ?: (event.label as? Label.Text)?.text
        ?: event.id
    val eventText = textMeasurer.measure(eventTextValue, eventFont, maxWidth = eventWidth)
    val period = event.attributes["period"]
    val periodText = period?.let { textMeasurer.measure(it, periodFont, maxWidth = eventWidth) }
    val periodHeight = periodText?.height ?: 0f
    // An 8 gap is added only when a period line has height; event text of height 16 with no period
    // gives 16 + 14 = 30.
    val textBlock = eventText.height + (if (periodHeight > 0f) 8f else 0f) + periodHeight + 14f
    return maxOf(24f, textBlock)
  }

  // Reuses a node's previous bounds when the options ask to keep positions.
  private fun resolveBounds(
    previous: Map<NodeId, Rect>,
    id: NodeId,
    bounds: Rect,
    options: LayoutOptions
  ): Rect =
    if (!options.keepExisting) bounds else previous[id] ?: bounds
}
