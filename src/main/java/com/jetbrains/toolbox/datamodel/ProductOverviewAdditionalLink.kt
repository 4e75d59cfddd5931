/*
 * Serializable record of one extra link, holding its type, name and link string, all required.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ProductOverviewAdditionalLink (
    val type: String,
    val name: String,
    val link: String
)
