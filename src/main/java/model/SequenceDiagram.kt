package model

import diagram.model.Diagram
import diagram.model.NodeId

data class SequenceDiagram(
    val participants: List<Participant>,
    val messages: List<SequenceMessage>,
    val fragments: List<Fragment> = emptyList(),
    val diagram: DiagramInfo = DiagramInfo(),
) : Diagram

data class Participant(
    val id: NodeId,
    val label: Label? = null,
    val kind: ParticipantKind = ParticipantKind.PARTICIPANT,
)

enum class ParticipantKind { PARTICIPANT, ACTOR, BOUNDARY, CONTROL, ENTITY, DATABASE, COLLECTIONS, QUEUE }

/**
 * A plain class, not a data class: fragments find their rows by message identity, so two alike
 * messages in different rows stay apart.
 */
class SequenceMessage(
    val from: NodeId,
    val to: NodeId,
    val label: Label? = null,
    val kind: MessageKind = MessageKind.MESSAGE,
    val activates: Boolean = false,
    val deactivates: Boolean = false,
)

/**
 * A NOTE gets no edge route. The layout gives it a note cluster instead.
 */
enum class MessageKind { MESSAGE, NOTE }

/**
 * Each inner list is one group. Its messages must be the same instances as in the diagram's
 * messages, because rows are matched by identity.
 */
data class Fragment(val groups: List<List<SequenceMessage>>)
