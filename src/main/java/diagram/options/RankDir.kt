package diagram.options

/** Direction in which ranks follow each other: top to bottom, bottom to top, left to right, right to left. */
enum class RankDir { TB, BT, LR, RL }
