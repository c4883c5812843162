/*
 * Checks JourneyLayout's placement by node id. The title sits on top and stage headers run left to
 * right. Each stage's steps sit below its header and move rightward, and a lower score places a
 * step lower.
 */
package app.journey.layout

import diagram.options.LayoutOptions
import model.Journey
import model.Label
import model.Stage
import model.Step
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JourneyLayoutTest {
    @Test
    fun `places the title, the stage headers and a step per rect, lower scores lower`() {
        val journey = Journey(
            "Trip",
            listOf(
                Stage(Label.Text("Plan"), listOf(Step(Label.Text("search"), 5), Step(Label.Text("book"), 2, listOf(Label.Text("web"))))),
                Stage(Label.Text("Go"), listOf(Step(Label.Text("fly"), 3))),
            ),
        )
        // Keys are reduced to their string values so rects can be looked up by their journey:
        // names.
        val rects = JourneyLayout().update(null, journey, LayoutOptions()).nodePositions.mapKeys { it.key.value }
        val title = rects.getValue("journey:title")
        val plan = rects.getValue("journey:stage:0")
        assertTrue(plan.top > title.bottom)
        assertTrue(rects.getValue("journey:stage:1").left > plan.right)
        val search = rects.getValue("journey:step:0:0")
        val book = rects.getValue("journey:step:0:1")
        assertTrue(search.top > plan.bottom)
        assertTrue(book.left > search.right)
        assertTrue(book.top > search.bottom)
        // fly scores 3, between search's 5 and book's 2, so its top falls between search's bottom
        // and book's top.
        assertTrue(rects.getValue("journey:step:1:0").top in search.bottom..book.top)
    }
}
