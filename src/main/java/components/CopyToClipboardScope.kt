package components

/**
 * What the content of [CopyToClipboard] can do: put a text on the clipboard.
 */
interface CopyToClipboardScope {
    /**
     * The content calls this with the text to put on the clipboard.
     */
    fun copy(value: String)
}
