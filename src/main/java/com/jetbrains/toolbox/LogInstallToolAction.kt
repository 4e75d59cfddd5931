/*
 * Acts as a function that copies the values of a tool install, captured at construction, into a
 * ToolActionInstall field set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class LogInstallToolAction(
    private val id: Int,
    private val tool: String,
    private val stage: String,
    private val build: String,
    private val result: String?,
    private val externalTrigger: Boolean,
) : (FusFieldDescriptions.ToolActionInstall) -> Unit {

    override fun invoke(fields: FusFieldDescriptions.ToolActionInstall) {
        fields.id = id
        fields.product = tool
        fields.stage = stage
        fields.build = build
        // A null result is written through unchanged, replacing any earlier value in the field.
        fields.result = result
        fields.externalTrigger = externalTrigger
    }
}
