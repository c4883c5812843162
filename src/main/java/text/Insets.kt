package text

import diagram.geometry.Size
import graphics.TextStyle

/**
 * The default measurer, an estimate that needs no font: each character is 0.6 of the font size
 * wide and each line 1.25 of it high. Lines break at '\n' and words wrap at maxWidth; a word wider
 * than maxWidth keeps a line of its own.
 */
class Insets : Metrics {
    override fun measure(text: String, style: TextStyle, maxWidth: Float): Size {
        val charWidth = style.fontSize * 0.6f
        // Empty text still yields one empty line. maxOf therefore never sees an empty list, and
        // the height is one line.
        val lines = text.split('\n').flatMap { wrap(it, charWidth, maxWidth) }
        // With fontSize 10, "ab cd" is 5 chars at 6 each, so 30 wide and 12.5 high.
        return Size(lines.maxOf { it.length } * charWidth, lines.size * style.fontSize * 1.25f)
    }

    private fun wrap(line: String, charWidth: Float, maxWidth: Float): List<String> {
        val lines = mutableListOf<String>()
        var current = ""
        for (word in line.split(' ')) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            // The isNotEmpty check keeps an over-wide first word on its own line rather than
            // emitting an empty line before it.
            if (current.isNotEmpty() && candidate.length * charWidth > maxWidth) {
                lines += current
                current = word
            } else {
                current = candidate
            }
        }
        lines += current
        return lines
    }
}
