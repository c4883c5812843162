/*
 * Timeline model: events sit on tracks by NodeId at a TimePoint. The style picks a horizontal or
 * vertical arrangement, or none when left null.
 */
package model

import diagram.model.Diagram
import diagram.model.NodeId

data class Timeline(
    val title: String?,
    val tracks: List<Track>,
    val events: List<TimelineEvent>,
    val style: TimelineStyle = TimelineStyle(),
) : Diagram

data class Track(val id: NodeId, val label: Label)

/**
 * trackId names the Track the event belongs to; id is the event's own string name.
 */
data class TimelineEvent(
    val id: String,
    val trackId: NodeId,
    val time: TimePoint,
    val label: Label? = null,
    val attributes: Map<String, String> = emptyMap(),
)

data class TimePoint(val value: Long)

data class TimelineStyle(val arrangement: Arrangement? = null)

enum class Arrangement { HORIZONTAL, VERTICAL }
