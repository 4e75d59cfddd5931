package compose.components.layout

/** Receiver of the content of a [VerticalZebra]. */
interface VerticalZebraScope

/** Receiver of the content of a [HorizontalZebra]. */
interface HorizontalZebraScope
