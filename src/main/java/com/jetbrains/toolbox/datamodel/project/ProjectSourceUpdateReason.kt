package com.jetbrains.toolbox.datamodel.project

/**
 * Why a project source is asked to read its projects again.
 */
enum class ProjectSourceUpdateReason {
    LOCAL_TOOLS_EMPTY,
    LOCAL_TOOLS_CHANGED,
    REMOTE_TOOLS_CHANGED,
    PROJECTS_TAB_OPENED,
    /**
     * The fallback when none of the other reasons fits.
     */
    UNKNOWN_REASON,
}
