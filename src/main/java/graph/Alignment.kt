package graph

/** How LayoutEngine orients the ranks; see LayoutEngine.layout. */
enum class Alignment { TOP, BOTTOM, LEFT, RIGHT }
