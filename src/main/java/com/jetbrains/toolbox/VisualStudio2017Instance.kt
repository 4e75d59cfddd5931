package com.jetbrains.toolbox

/**
 * A Visual Studio 2017 or later install, as its setup API lists it.
 */
data class VisualStudio2017Instance(
    val instanceId: String,
    val displayName: String,
    val version: String,
    val installPath: String,
)
