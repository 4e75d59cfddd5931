/*
 * Serializable product version, build number and code, with an optional icon path that defaults to
 * null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
class ProductInfo(
    val version: String,
    val buildNumber: String,
    val productCode: String,
    val svgIconPath: String? = null,
)
