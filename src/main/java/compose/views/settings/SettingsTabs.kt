package compose.views.settings

/**
 * The tabs of the Settings screen, in the order they are shown: the ordinal is the tab index.
 */
enum class SettingsTabs {
    /**
     * Settings is ordinal 0, so it is the tab at index 0.
     */
    Settings,
    About,
}
