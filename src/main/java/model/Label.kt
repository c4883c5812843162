package model

/** A node's or message's text: plain, rich or short. */
sealed class Label {
    /**
     * Each variant holds one string. Only the subclass tells them apart.
     */
    data class Text(val text: String) : Label()

    data class Rich(val text: String) : Label()

    data class Short(val text: String) : Label()
}
