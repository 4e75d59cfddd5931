package compose.components.layout

/** Receiver of the expanded content of a [CollapsibleColumn]. */
interface CollapsibleColumnScope {
    /** Scrolls the column into view when [contentVisible]. */
    fun ensureVisible(contentVisible: Boolean)

    /** Tells the column that its content changed height, e.g. after a panel in it faded in or out. */
    fun updateHeight()
}
