/*
 * Serializable shell-script state: of its five fields, only shellScriptDefaultName is readable
 * outside the class.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ShellScriptsModel(
    private val scriptsSupported: Boolean,
    private val scriptsEnabled: Boolean,
    private val scriptsLocation: String?,
    public val shellScriptDefaultName: String?,
    private val shellScriptName: String?
)
