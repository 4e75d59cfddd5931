/*
 * Acts as a function that copies the values of a tool update, captured at construction, into a
 * ToolActionUpdate field set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class LogUpdateToolAction(
    private val id: Int,
    private val tool: String,
    private val stage: String,
    private val fromBuild: String,
    private val toBuild: String,
    private val updateAll: Boolean,
    private val autoUpdate: Boolean,
    private val result: String?,
    private val patch: String?,
) : (FusFieldDescriptions.ToolActionUpdate) -> Unit {
    override fun invoke(fields: FusFieldDescriptions.ToolActionUpdate) {
        fields.id = id
        fields.product = tool
        fields.stage = stage
        fields.from = fromBuild
        fields.to = toBuild
        // The two Boolean flags are stored under isUpdateAll and isAutoUpdate, in the same order
        // as the constructor takes them.
        fields.isUpdateAll = updateAll
        fields.isAutoUpdate = autoUpdate
        // Both result and patch may be null, and a null is written through as null. The patch
        // value is stored in patchDetails.
        fields.result = result
        fields.patchDetails = patch
    }
}
