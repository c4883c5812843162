/*
 * An axis-aligned rectangle stored as origin plus size. Its edges are computed on each read, so
 * right and bottom always follow from origin and size.
 */
package diagram.geometry

/** An axis-aligned rectangle: [origin] is its top-left corner. */
data class Rect(val origin: Point, val size: Size) {
    /**
     * Turns edges into a size. For example, Rect(10f, 20f, 40f, 30f) has width 30 and height 10.
     */
    constructor(left: Float, top: Float, right: Float, bottom: Float) :
        this(Point(left, top), Size(right - left, bottom - top))

    val x: Float get() = origin.x
    val y: Float get() = origin.y
    val left: Float get() = origin.x
    val top: Float get() = origin.y
    val right: Float get() = origin.x + size.width
    val bottom: Float get() = origin.y + size.height

    companion object {
        /**
         * Both factories call the four-edge constructor unchanged.
         */
        fun of(left: Float, top: Float, right: Float, bottom: Float): Rect = Rect(left, top, right, bottom)

        fun fromLTRB(left: Float, top: Float, right: Float, bottom: Float): Rect = Rect(left, top, right, bottom)
    }
}
