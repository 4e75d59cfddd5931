/*
 * Acts as a function that copies a rollback's tool, result and from and to builds into a
 * ToolActionFromTo field set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class LogRollbackToolAction(
    private val tool: String,
    private val result: String,
    private val fromBuild: String,
    private val toBuild: String,
) : (FusFieldDescriptions.ToolActionFromTo) -> Unit {
    override fun invoke(fields: FusFieldDescriptions.ToolActionFromTo) {
        fields.product = tool
        // Unlike the other tool-action loggers in this package, result is non-null here, and no id
        // or stage is set.
        fields.result = result
        fields.from = fromBuild
        fields.to = toBuild
    }
}
