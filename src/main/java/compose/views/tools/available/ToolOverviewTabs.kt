package compose.views.tools.available

/**
 * The tabs of an available tool's page, in the order they are shown: the ordinal is the tab index.
 */
enum class ToolOverviewTabs {
    /**
     * Overview is ordinal 0, so it is the tab at index 0.
     */
    Overview,
    Versions,
}
