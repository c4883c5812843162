package text

import diagram.geometry.Size
import graphics.TextStyle

/** Measures the size that a text takes in a style, its words wrapped at [maxWidth]. */
interface Metrics {
    /**
     * An infinite maxWidth means no wrapping. Only '\n' breaks lines then.
     */
    fun measure(text: String, style: TextStyle, maxWidth: Float = Float.POSITIVE_INFINITY): Size
}
