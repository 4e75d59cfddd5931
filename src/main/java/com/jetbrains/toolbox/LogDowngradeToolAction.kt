/*
 * Acts as a function that copies the values of a tool downgrade, captured at construction, into a
 * ToolActionWithProgressFromTo field set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class LogDowngradeToolAction(
    private val id: Int,
    private val tool: String,
    private val stage: String,
    private val fromBuild: String,
    private val toBuild: String,
    private val result: String?,
) : (FusFieldDescriptions.ToolActionWithProgressFromTo) -> Unit {
    override fun invoke(fields: FusFieldDescriptions.ToolActionWithProgressFromTo) {
        fields.id = id
        fields.product = tool
        fields.stage = stage
        fields.from = fromBuild
        fields.to = toBuild
        // Result is nullable, so a null result is written into the field as null.
        fields.result = result
    }
}
