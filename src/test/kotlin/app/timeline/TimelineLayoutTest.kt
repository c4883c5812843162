/*
 * Checks TimelineLayout. Every track gets a slot for each event time, keyed
 * timeline:slot:<track>:<time>, even where that track has no event then. Times run along one axis
 * and tracks along the other, depending on the arrangement. Items sit inside their slot, and an
 * empty slot stays 72 high while a crowded one grows. keepExisting reuses a previous item rect.
 */
package app.timeline

import diagram.geometry.Rect
import diagram.layout.LaidOutDiagram
import diagram.model.NodeId
import diagram.options.LayoutOptions
import model.Arrangement
import model.Label
import model.TimePoint
import model.Timeline
import model.TimelineEvent
import model.TimelineStyle
import model.Track
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TimelineLayoutTest {
    private val one = NodeId("one")
    private val two = NodeId("two")

    /**
     * The default events put e1 on track one at time 1 and e2 on track two at time 2, so each
     * track has one empty slot.
     */
    private fun timeline(arrangement: Arrangement? = null, events: List<TimelineEvent> = listOf(
        TimelineEvent("e1", one, TimePoint(1), Label.Text("start")),
        TimelineEvent("e2", two, TimePoint(2), Label.Text("end")),
    )) = Timeline("Plan", listOf(Track(one, Label.Text("One")), Track(two, Label.Text("Two"))), events, TimelineStyle(arrangement))

    private fun LaidOutDiagram.rect(name: String) = nodePositions.getValue(NodeId(name))

    @Test
    fun `every track gets a slot per event time, side by side or stacked`() {
        // With HORIZONTAL, time 2's slot is to the right of time 1's within each track, and track
        // two lies below track one.
        val across = TimelineLayout().update(null, timeline(Arrangement.HORIZONTAL), LayoutOptions())
        for (track in listOf("one", "two")) {
            assertTrue(across.rect("timeline:slot:$track:2").left > across.rect("timeline:slot:$track:1").right)
        }
        assertTrue(across.rect("timeline:slot:two:1").top > across.rect("timeline:slot:one:1").bottom)
        // An item sits inside its slot, inset from the slot's left edge and from its bottom.
        val item = across.rect("timeline:item:e1")
        val slot = across.rect("timeline:slot:one:1")
        assertTrue(item.left > slot.left && item.bottom < slot.bottom)

        // With VERTICAL, times stack downward and a track's slots share one left edge.
        val down = TimelineLayout().update(null, timeline(Arrangement.VERTICAL), LayoutOptions())
        assertTrue(down.rect("timeline:slot:one:2").top > down.rect("timeline:slot:one:1").bottom)
        assertEquals(down.rect("timeline:slot:one:1").left, down.rect("timeline:slot:one:2").left)
    }

    @Test
    fun `an empty slot is 72 high beside a fuller one`() {
        // Three events on track one at time 1 make that slot taller than 72, while track two's
        // empty slot at the same time stays at 72.
        val crowded = (1..3).map { TimelineEvent("e$it", one, TimePoint(1), Label.Text("event $it")) }
        val laidOut = TimelineLayout().update(null, timeline(events = crowded), LayoutOptions())
        assertTrue(laidOut.rect("timeline:slot:one:1").size.height > 72f)
        assertEquals(72f, laidOut.rect("timeline:slot:two:1").size.height)
    }

    @Test
    fun `keepExisting keeps an item's previous rect`() {
        val moved = Rect(500f, 500f, 660f, 540f)
        // Only e1's rect is in the previous layout. keepExisting returns it exactly; otherwise e1
        // is placed afresh left of 500.
        val previous = LaidOutDiagram(timeline(), mapOf(NodeId("timeline:item:e1") to moved), emptyList(), bounds = Rect(0f, 0f, 700f, 700f))
        assertEquals(moved, TimelineLayout().update(previous, timeline(), LayoutOptions(keepExisting = true)).rect("timeline:item:e1"))
        assertTrue(TimelineLayout().update(previous, timeline(), LayoutOptions()).rect("timeline:item:e1").left < 500f)
    }
}
