package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * One entry of the third-party-libraries.json resource shown in the about screen.
 */
@Serializable
data class ThirdPartyLibrary(
    val name: String,
    val version: String = "",
    val url: String = "",
    val license: String = "",
    val licenseUrl: String = ""
)
