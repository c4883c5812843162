/*
 * Lays out a sequence diagram in fixed coordinates. Participant header boxes sit side by side,
 * with one row per message stacked downward, and activation bars, notes and fragment frames are
 * collected as cluster rects. Style properties read from the diagram's property map pick the
 * fonts, and text measured in those fonts sizes the boxes and rows. Activation starts are kept per
 * participant in a stack, so they close innermost first. A running Y cursor is shared by the
 * message loop, the final flush of open activations and the overall bounds.
 */
package app.factory

import diagram.geometry.Point
import diagram.geometry.Rect
import graphics.TextStyle
import model.Label
import model.MessageKind
import diagram.model.NodeId
import model.SequenceDiagram
import model.SequenceMessage
import diagram.options.LayoutOptions
import text.Insets
import text.Metrics
import diagram.layout.DiagramUpdater
import diagram.layout.EdgeRoute
import diagram.layout.LaidOutDiagram
import diagram.layout.RouteShape

/**
 * Every width and height comes from the injected Metrics plus fixed pixel paddings; no other state
 * is kept between calls.
 */
class SequenceLayoutEngine(
    private val textMeasurer: Metrics = Insets(),
) : DiagramUpdater<SequenceDiagram> {

    /**
     * The previous layout and the options are not consulted, so each call rebuilds the whole
     * layout from the diagram.
     */
    override fun update(
        previous: LaidOutDiagram?,
        diagram: SequenceDiagram,
        options: LayoutOptions,
    ): LaidOutDiagram = buildLayout(diagram)

    private fun buildLayout(diagram: SequenceDiagram): LaidOutDiagram {
        val participants = diagram.participants
        // With no participants, the result is zero-sized and the diagram's messages and fragments
        // are not examined.
        if (participants.isEmpty()) {
            return LaidOutDiagram(
                source = diagram,
                nodePositions = emptyMap(),
                edgeRoutes = emptyList(),
                clusterRects = emptyMap(),
                bounds = Rect.fromLTRB(0f, 0f, 0f, 0f),
            )
        }
        val style = readStyle(diagram)
        val fonts = createFonts(style)

        // A box is its label width plus 30 on each side, at least 120; e.g. a label width of 50
        // gives 110, raised to 120, while 100 gives 160. The header height starts at 40 and grows
        // to the tallest label height plus 18.
        val boxPadding = 30f
        val participantWidths = HashMap<NodeId, Float>(participants.size)
        var headerHeight = 40f
        participants.forEach { participant ->
            val label = labelOrDefault(participant.label, participant.id.value)
            // The lowercased enum name selects the per-kind scope in fontForScope; a kind with no
            // matching branch there uses the participant scope alone.
            val scopeName = participant.kind.name.lowercase()
            val font = fontForScope(scopeName, style)
            val metrics = textMeasurer.measure(label, font)
            val boxWidth = (metrics.width + boxPadding * 2f).coerceAtLeast(120f)
            participantWidths[participant.id] = boxWidth
            headerHeight = headerHeight.coerceAtLeast(metrics.height + 18f)
        }

        val participantCenters = HashMap<NodeId, Float>(participants.size)
        val participantLeft = HashMap<NodeId, Float>(participants.size)
        val participantRight = HashMap<NodeId, Float>(participants.size)
        // Boxes are packed left to right from x=20 with no gaps; e.g. widths 120 and 160 give
        // centers 80 and 220, currentX ends at 300 and totalWidth is 320.
        var currentX = 20f
        participants.forEach { participant ->
            val width = participantWidths.getValue(participant.id)
            val left = currentX
            participantLeft[participant.id] = left
            participantCenters[participant.id] = left + width / 2f
            participantRight[participant.id] = left + width
            currentX += width
        }

        val totalWidth = currentX + 20f
        val boxesHeight = measureBoxesHeight(diagram, fonts.boxFont)
        // The header sits below an optional band for box titles, so headerTop is 20 when the boxes
        // property is absent.
        val headerTop = 20f + boxesHeight
        val headerBottom = headerTop + headerHeight
        val participantRects = LinkedHashMap<NodeId, Rect>()
        participants.forEach { participant ->
            val left = participantLeft.getValue(participant.id)
            val right = participantRight.getValue(participant.id)
            participantRects[participant.id] = Rect.fromLTRB(left, headerTop, right, headerBottom)
        }

        val edges = ArrayList<EdgeRoute>()
        val groups = LinkedHashMap<NodeId, Rect>()
        // Per-participant stacks of start Y values; addLast and removeLast make each close pair
        // with the most recently opened activation.
        val activationsStart = HashMap<NodeId, ArrayDeque<Float>>()
        // Row centers by message index, read later when fragments are framed.
        val messageYs = ArrayList<Float>(diagram.messages.size)

        // Rows start 10 below the header; a row is label height plus 16, at least 36, e.g. a label
        // height of 14 gives 30, raised to 36, centered 18 below the row top.
        var currentY = headerBottom + 10f
        // Both counters advance only when a rect is actually added, so keys stay unique and
        // sequential.
        var activationId = 0
        var noteId = 0
        diagram.messages.forEach { message ->
            val messageText = (message.label as? Label.Text)?.text.orEmpty()
            val isNote = message.kind == MessageKind.NOTE
            val labelFont = if (isNote) fonts.noteFont else fonts.messageFont
            val messageMetrics = textMeasurer.measure(messageText, labelFont)
            val messageHeight = (messageMetrics.height + 16f).coerceAtLeast(36f)
            val centerY = currentY + messageHeight / 2f
            messageYs.add(centerY)

            if (isNote) {
                // Note rows that only activate or only deactivate mark an activation instead of a note box
                if (message.activates && !message.deactivates) {
                    activationsStart.getOrPut(message.from) { ArrayDeque() }.addLast(centerY)
                } else if (message.deactivates && !message.activates) {
                    if (closeActivation(
                            participantId = message.from,
                            y = centerY,
                            participantCenters = participantCenters,
                            activationsStart = activationsStart,
                            groups = groups,
                            activationId = activationId,
                        )
                    ) {
                        activationId++
                    }
                } else {
                    // The note spans the two lifeline centers plus 100, but is never narrower than
                    // its text measured with a 220 limit plus 24; e.g. centers 80 and 220 give
                    // width 240 around midX 150, so left 30 and right 270.
                    val fromNoteX = participantCenters.getValue(message.from)
                    val toNoteX = participantCenters.getValue(message.to)
                    val noteLeft = minOf(fromNoteX, toNoteX)
                    val noteWidth = (maxOf(fromNoteX, toNoteX) - noteLeft + 100f)
                        .coerceAtLeast(textMeasurer.measure(messageText, fonts.noteFont, 220f).width + 24f)
                    val midX = (fromNoteX + toNoteX) / 2f
                    val noteRect = Rect.fromLTRB(midX - noteWidth / 2f, currentY + 4f, midX + noteWidth / 2f, currentY + messageHeight - 4f)
                    groups[NodeId("note#${noteId++}")] = noteRect
                }
            } else {
                // Each non-note message is a horizontal two-point polyline at the row center; a
                // message to itself yields two identical points.
                val fromX = participantCenters.getValue(message.from)
                val toX = participantCenters.getValue(message.to)
                edges.add(
                    EdgeRoute(
                        from = message.from,
                        to = message.to,
                        points = listOf(
                            Point(fromX, centerY),
                            Point(toX, centerY),
                        ),
                        shape = RouteShape.Polyline,
                    ),
                )
                // An activation opens on the receiver's lifeline at this row's center.
                if (message.activates) {
                    activationsStart.getOrPut(message.to) { ArrayDeque() }.addLast(centerY)
                }
                if (message.deactivates) {
                    // The closing end is message.from, while activation opens on message.to. A call
                    // that activates and a later reply that deactivates therefore pair up on the
                    // same lifeline.
                    if (closeActivation(
                            participantId = message.from,
                            y = centerY,
                            participantCenters = participantCenters,
                            activationsStart = activationsStart,
                            groups = groups,
                            activationId = activationId,
                        )
                    ) {
                        activationId++
                    }
                }
            }
            // After the loop, currentY is the bottom of the last row, which the flush and the
            // bounds both use.
            currentY += messageHeight
        }
        // Activations still open at the end run to the bottom of the last message
        activationsStart.forEach { (participantId, startYs) ->
            while (startYs.isNotEmpty()) {
                // Remaining starts are emitted innermost first as 12-wide bars; the ids continue
                // from activationId, so they never repeat those of closed bars.
                val start = startYs.removeLast()
                val cx = participantCenters.getValue(participantId)
                val id = NodeId("${participantId.value}#act#${activationId++}")
                groups[id] = Rect.fromLTRB(cx - 6f, start, cx + 6f, currentY)
            }
        }

        // Messages that compare equal share one key, so they map to the last index written.
        val messageToIndex = HashMap<SequenceMessage, Int>(diagram.messages.size)
        diagram.messages.forEachIndexed { index, message -> messageToIndex[message] = index }
        var fragmentId = 0
        diagram.fragments.forEach { fragment ->
            val messageIndexes = fragment.groups.flatMap { group -> group.mapNotNull { messageToIndex[it] } }
            if (messageIndexes.isEmpty()) {
                fragmentId++
                return@forEach
            }
            // The frame runs 12 above the first referenced row center and 12 below the last, inset
            // 10 from both sides of the total width.
            val top = messageYs[messageIndexes.min()] - 12f
            val bottom = messageYs[messageIndexes.max()] + 12f
            val frame = Rect.fromLTRB(10f, top, totalWidth - 10f, bottom)
            groups[NodeId("frag#${fragmentId++}")] = frame
        }

        // The bounds add a 20 margin below the last row.
        val bounds = Rect.fromLTRB(0f, 0f, totalWidth, currentY + 20f)
        return LaidOutDiagram(
            source = diagram,
            nodePositions = participantRects,
            edgeRoutes = edges,
            clusterRects = groups,
            bounds = bounds,
        )
    }

    /** Closes the innermost open activation of the participant; returns false when none is open. */
    private fun closeActivation(
        participantId: NodeId,
        y: Float,
        participantCenters: Map<NodeId, Float>,
        activationsStart: MutableMap<NodeId, ArrayDeque<Float>>,
        groups: MutableMap<NodeId, Rect>,
        activationId: Int,
    ): Boolean {
        // getOrPut leaves an empty deque for a participant with nothing open, and the caller gets
        // false. The final flush then finds nothing left for that participant.
        val start = activationsStart.getOrPut(participantId) { ArrayDeque() }
        if (start.isEmpty()) {
            return false
        }
        // The bar runs from the popped start to the closing row's center, 6 each side of the
        // lifeline; the caller bumps activationId only on true.
        val s = start.removeLast()
        val cx = participantCenters.getValue(participantId)
        val id = NodeId("${participantId.value}#act#$activationId")
        groups[id] = Rect.fromLTRB(cx - 6f, s, cx + 6f, y)
        return true
    }

    /**
     * A missing, empty or non-text label falls back to the given text, here the participant id's
     * value.
     */
    private fun labelOrDefault(label: Label?, fallback: String): String {
        val text = (label as? Label.Text)?.text
        return if (text.isNullOrEmpty()) fallback else text
    }

    /**
     * A null field means the property was absent or failed to parse, and the base style's value is
     * kept.
     */
    private data class ScopeStyle(
        val fontSize: Float?,
        val fontName: String?,
        val lineThickness: Float?,
        val shadowing: Boolean?,
    )

    private data class SequenceLayoutStyle(
        val sequence: ScopeStyle,
        val participant: ScopeStyle,
        val actor: ScopeStyle,
        val boundary: ScopeStyle,
        val control: ScopeStyle,
        val entity: ScopeStyle,
        val database: ScopeStyle,
        val collections: ScopeStyle,
        val queue: ScopeStyle,
        val note: ScopeStyle,
        val box: ScopeStyle,
    )

    private data class SequenceLayoutFonts(
        val messageFont: TextStyle,
        val noteFont: TextStyle,
        val boxFont: TextStyle,
    )

    /**
     * Trims whitespace, then double quotes from both ends, e.g. ` "Mono" ` becomes Mono; an empty
     * result is null.
     */
    private fun trimQuotes(value: String?): String? =
        value
            ?.trim()
            ?.trim('"')
            ?.takeIf { it.isNotEmpty() }

    /**
     * Non-numeric, zero and negative values all give null.
     */
    private fun parseFontSize(value: String?): Float? = value
        ?.trim()
        ?.toFloatOrNull()
        ?.takeIf { it > 0f }

    private fun parseLineThickness(value: String?): Float? = value
        ?.trim()
        ?.toFloatOrNull()
        ?.takeIf { it > 0f }

    /**
     * Matching ignores case and surrounding whitespace; any other value gives null.
     */
    private fun parseShadowing(value: String?): Boolean? = when (value?.trim()?.lowercase()) {
        "1", "on", "yes", "true" -> true
        "0", "off", "no", "false" -> false
        else -> null
    }

    private fun readStyle(diagram: SequenceDiagram): SequenceLayoutStyle {
        val props = diagram.diagram.properties

        // Each scope reads the keys "plantuml.sequence.style.<scope>.<attribute>".
        fun scope(name: String): ScopeStyle = ScopeStyle(
            fontSize = parseFontSize(props["plantuml.sequence.style.$name.fontSize"]),
            fontName = trimQuotes(props["plantuml.sequence.style.$name.fontName"]),
            lineThickness = parseLineThickness(props["plantuml.sequence.style.$name.lineThickness"]),
            shadowing = parseShadowing(props["plantuml.sequence.style.$name.shadowing"]),
        )

        return SequenceLayoutStyle(
            sequence = scope("sequence"),
            participant = scope("participant"),
            actor = scope("actor"),
            boundary = scope("boundary"),
            control = scope("control"),
            entity = scope("entity"),
            database = scope("database"),
            collections = scope("collections"),
            queue = scope("queue"),
            note = scope("note"),
            box = scope("box"),
        )
    }

    /**
     * Only size and family are overridden, and null scope values keep the base's.
     */
    private fun applyScopeStyle(base: TextStyle, scope: ScopeStyle): TextStyle = base.copy(
        fontSize = scope.fontSize ?: base.fontSize,
        fontFamily = scope.fontName ?: base.fontFamily,
    )

    /**
     * The note font layers the note scope on the message font, while the box font starts from its
     * own base and takes only the box scope.
     */
    private fun createFonts(style: SequenceLayoutStyle): SequenceLayoutFonts {
        val baseMessage = applyScopeStyle(
            base = TextStyle("sans-serif", 11f),
            scope = style.sequence,
        )
        return SequenceLayoutFonts(
            messageFont = baseMessage,
            noteFont = applyScopeStyle(baseMessage, style.note),
            boxFont = applyScopeStyle(TextStyle("sans-serif", 11f, 600), style.box),
        )
    }

    /**
     * Fonts layer a 13-size base, then the participant scope, then the kind's own scope; names
     * with no branch, such as "participant", return the base.
     */
    private fun fontForScope(scope: String, style: SequenceLayoutStyle): TextStyle {
        val base = applyScopeStyle(
            base = TextStyle("sans-serif", 13f),
            scope = style.participant,
        )
        val specific = when (scope) {
            "actor" -> style.actor
            "boundary" -> style.boundary
            "control" -> style.control
            "entity" -> style.entity
            "database" -> style.database
            "collections" -> style.collections
            "queue" -> style.queue
            else -> null
        } ?: return base
        return applyScopeStyle(base, specific)
    }

    private fun measureBoxesHeight(diagram: SequenceDiagram, boxFont: TextStyle): Float {
        val boxesProp = diagram.diagram.properties["plantuml.sequence.boxes"].orEmpty()
        if (boxesProp.isEmpty()) {
            return 0f
        }
        // Records are split on "||" and fields on unescaped "|", the first field being the name,
        // e.g. "A|x||B\|C|y" gives the names "A" and "B|C".
        val names = boxesProp
            .split("||")
            .filter { it.isNotEmpty() }
            .map { it.split(Regex("""(?<!\\)\|"""), limit = 3).firstOrNull().orEmpty() }
            .map { it.replace("\\|", "|") }
            .filter { it.isNotEmpty() }
        // A property made only of empty records contributes no band.
        if (names.isEmpty()) {
            return 0f
        }
        val first = names.first()
        var maxHeight = textMeasurer.measure(first, boxFont).height
        names.drop(1).forEach { name ->
            maxHeight = maxOf(maxHeight, textMeasurer.measure(name, boxFont).height)
        }
        // The band is the tallest box name height plus 14.
        return maxHeight + 14f
    }
}
