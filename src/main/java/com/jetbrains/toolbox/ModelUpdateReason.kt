package com.jetbrains.toolbox

/**
 * Why the tools model is rebuilt or the feeds are refreshed.
 */
enum class ModelUpdateReason {
    CHANNEL_SETTINGS_UPDATED,
    CONFIG_CHANGED,
    INSTALL_VIA_LINK,
    LOCAL_FEED_UPDATED,
    LOGGED_IN,
    REMOTE_FEED_UPDATED,
    SCHEDULED_UPDATE,
    USER_REQUEST,
    WINDOW_SHOWN,
}
