package diagram.model

/** A diagram model that a layout engine lays out. */
interface Diagram
