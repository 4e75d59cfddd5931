/*
 * Fills a ToolActionUpdate usage event with the self-update's id, stage, auto-update flag and
 * result, using the running Build.version as the from-version and the target build as the
 * to-version.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

class LogUpdateSelfAction(
    private val id: Int,
    private val stage: String,
    private val isAutoUpdate: Boolean,
    private val build: String,
    private val result: String?
) : (FusFieldDescriptions.ToolActionUpdate) -> Unit {
    override fun invoke(event: FusFieldDescriptions.ToolActionUpdate) {
        event.id = id
        event.product = "Toolbox"
        event.stage = stage
        event.isAutoUpdate = isAutoUpdate
        event.from = Build.version
        event.to = build
        event.result = result
    }
}
