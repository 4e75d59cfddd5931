package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel

/**
 * The tools model as the UI shows it: installed tools, tools installed through a link, detected
 * (manually installed) tools and available tools.
 */
data class ModelJson(
    val local: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
    val auto: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
    val manual: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
    val remote: List<ApplicationManagerModelRemoteEntryModel> = emptyList(),
) {
    /**
     * The installed or installing entry of [tool], at [selectedVersion] when one is given; an entry
     * with an action in progress wins.
     */
    fun matchLocalEntry(tool: ApplicationManagerModelRemoteEntryModel, selectedVersion: String? = null): ApplicationManagerModelLocalEntryModel? {
        // Only local and auto entries are searched. A null selectedVersion matches any build.
        val matches = (local + auto).filter {
            it.feedItem.applicationType == tool.feedItem.applicationType && (selectedVersion == null || it.feedItem.build == selectedVersion)
        }
        // With several matches, an entry with progress wins, otherwise the first, and local
        // entries come before auto ones.
        return matches.firstOrNull { it.progress != null } ?: matches.firstOrNull()
    }
}
