/*
 * User journey model: an optionally titled list of stages, each holding scored steps with optional
 * tag labels.
 */
package model

import diagram.model.Diagram

data class Journey(val title: String?, val stages: List<Stage>) : Diagram

data class Stage(val label: Label, val steps: List<Step>)

data class Step(val label: Label, val score: Int, val tags: List<Label> = emptyList())
