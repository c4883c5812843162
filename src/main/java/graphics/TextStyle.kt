/*
 * A text style; the default measurer reads only fontSize, and weight defaults to 400.
 */
package graphics

data class TextStyle(val fontFamily: String, val fontSize: Float, val weight: Int = 400)
