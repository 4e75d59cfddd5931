package com.jetbrains.toolbox.datamodel.project

/**
 * Why the merged projects list is rebuilt.
 */
enum class ProjectsUpdateReason {
    /**
     * Each value names the kind of change that caused the merged list to be rebuilt.
     */
    VS_PROJECTS_CHANGED,
    SPACE_PROJECTS_CHANGED,
    INTELLIJ_PROJECTS_CHANGED,
    DOMINATING_TOOLS_CHANGED,
    SETTINGS_CHANGED,
}
