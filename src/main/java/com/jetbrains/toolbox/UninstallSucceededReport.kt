/*
 * Fills an uninstall usage event for one local item, marking the result succeeded and copying its
 * product, build and detected flag as manually installed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class UninstallSucceededReport(
    private val local: LocalFeedItem
) : (FusFieldDescriptions.ToolActionUninstall) -> Unit {
    override fun invoke(action: FusFieldDescriptions.ToolActionUninstall) {
        action.product = local.applicationType
        action.build = local.feedItem.build
        action.result = "succeeded"
        action.manuallyInstalled = local.isDetected
    }
}
