/*
 * Kanban board model: an optionally titled list of columns, each holding ordered cards with labels
 * and optional detail fields.
 */
package model

import diagram.model.Diagram

data class Board(val title: String?, val columns: List<Column>) : Diagram

data class Column(val id: String, val cards: List<Card>)

data class Card(val id: String, val label: Label, val details: Map<String, String> = emptyMap())
