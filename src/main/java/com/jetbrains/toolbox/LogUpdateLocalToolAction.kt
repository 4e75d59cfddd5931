/*
 * Acts as a function that copies the values of a local tool reinstall, captured at construction,
 * into a ToolActionReinstall field set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class LogUpdateLocalToolAction(
    private val id: Int,
    private val tool: String,
    private val stage: String,
    private val oldBuild: String,
    private val newBuild: String,
    private val updateAll: Boolean,
    private val result: String?,
) : (FusFieldDescriptions.ToolActionReinstall) -> Unit {
    override fun invoke(fields: FusFieldDescriptions.ToolActionReinstall) {
        fields.id = id
        fields.product = tool
        fields.stage = stage
        // The old and new builds go into the fields old and new, not from and to.
        fields.old = oldBuild
        fields.new = newBuild
        // The updateAll flag is stored under isUpdateAll.
        fields.isUpdateAll = updateAll
        fields.result = result
    }
}
