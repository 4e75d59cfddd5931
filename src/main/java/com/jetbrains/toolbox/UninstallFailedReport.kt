/*
 * Fills an uninstall usage event for one local item, marking the result failed and copying its
 * product, build and detected flag as manually installed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class UninstallFailedReport(
    private val local: LocalFeedItem
) : (FusFieldDescriptions.ToolActionUninstall) -> Unit {
    override fun invoke(action: FusFieldDescriptions.ToolActionUninstall) {
        action.product = local.applicationType
        action.build = local.feedItem.build
        action.result = "failed"
        action.manuallyInstalled = local.isDetected
    }
}
