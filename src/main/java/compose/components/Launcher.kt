package compose.components

/**
 * How a connected service instance is opened: in the browser or in its own application.
 */
enum class Launcher {
    /**
     * Code that handles a Launcher must cover both values.
     */
    Browser,
    Application,
}
