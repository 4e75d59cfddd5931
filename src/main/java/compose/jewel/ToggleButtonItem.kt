package compose.jewel

/**
 * One button of a [ToggleButtonGroup]: the value it stands for and its text.
 */
data class ToggleButtonItem<T>(val value: T, val text: String)
